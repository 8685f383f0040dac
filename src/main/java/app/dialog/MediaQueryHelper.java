/*
 * Queries the device MediaStore for audio, image and video rows, newest first, and turns each row
 * into a PhotoModel. Image rows are filtered by file path and size, and each video row gets a
 * thumbnail path from a second query. The remaining methods check the remote connection through
 * SmartManager. isConnect stores the given context weakly, then shows either a network-disconnect
 * dialog, when no servers are listed, or an STB list dialog. Those dialogs' callbacks call
 * isConnect again through the stored context, so the check repeats.
 */
package app.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.iptv.mpt.mm.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.data.PhotoModel;
import app.dialog2.CommonDialog;
import app.dialog2.NetworkDisconnectDialog;
import app.dialog2.StbListDialog;

public class MediaQueryHelper {
    /**
     * Weak, so the static field does not keep an Activity alive; getContext returns null before
     * the first isConnect or after collection.
     */
    private static WeakReference<Context> context = new WeakReference<>(null);

    public static Context getContext() {
        return context.get();
    }

    /**
     * Columns requested for images; buildPhotoItem reads only these five.
     */
    private static final String[] PHOTO_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.SIZE
    };

    /**
     * 创建音频对象
     */
    private static PhotoModel buildAudioItem(Cursor cursor) {
        // Reads columns by name; the audio query passes a null projection, so every column is
        // present.
        PhotoModel photoModel = new PhotoModel();
        photoModel.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
        photoModel.setDataAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
        photoModel.setData(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
        photoModel.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        photoModel.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));

        return photoModel;
    }

    /**
     * 创建图片对象
     */
    private static PhotoModel buildPhotoItem(Cursor cursor) {
        // Returns null for a row with no path, a path that is not a regular file, or a file under
        // 10000 bytes (a 9,999-byte image is skipped), so getPhotoModels drops it.
        PhotoModel photoModel = new PhotoModel();
        photoModel.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        photoModel.setDataAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
        String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        if (imgPath == null) {
            return null;
        }
        File imgFile = new File(imgPath);
        if (!imgFile.isFile()) {
            return null;
        }
        if (imgFile.length() < 10000) {
            return null;
        }
        photoModel.setData(imgPath);
        photoModel.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
        photoModel.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));

        return photoModel;
    }

    /**
     * 创建视频对象
     */
    private static PhotoModel buildVideoItem(Cursor cursor) {
        PhotoModel photoModel = new PhotoModel();
        photoModel.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
        photoModel.setDataAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
        photoModel.setData(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
        photoModel.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
        photoModel.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));

        return photoModel;
    }

    //连接机顶盒对话框
    private static void showStbConnectDialog() {
        // The stored context is cast to Activity for the dialog. A failed connection shows a toast
        // first; both outcomes then re-run isConnect.
        DialogHelper.showSTBListDialog((Activity) getContext(), new StbListDialog.ConnectCallback() {
            @Override
            public void failure(Throwable throwable) {
                Toast.makeText(getContext(), getContext().getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
                isConnect(getContext());
            }

            @Override
            public void onConnected() {
                isConnect(getContext());
            }
        });
    }

    /**
     * 读取系统音乐
     */
    public static ArrayList<PhotoModel> getMusicModels(Context context) {
        ArrayList<PhotoModel> results = new ArrayList<>();

        // 扫描文件
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Images.Media.DATE_ADDED is the shared MediaColumns date_added column, so this sort also
        // works on audio rows.
        Cursor photoCursor = context.getContentResolver().query(uri,
                null,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " desc");

        try {
            if (photoCursor != null) {
                // On an empty cursor isAfterLast is already true, so the loop does not run and an
                // empty list is returned.
                photoCursor.moveToFirst(); // 游标移动到第一条
                while (!photoCursor.isAfterLast()) {
                    // 构造PhotoModel
                    PhotoModel item = buildAudioItem(photoCursor);
                    if (item != null) {
                        results.add(item);
                        Log.d("moon", "-" + item.toString());
                    }
                    // 移动到下一个
                    photoCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }

        return results;
    }

    /**
     * 读取系统图片
     */
    public static ArrayList<PhotoModel> getPhotoModels(Context context) {
        ArrayList<PhotoModel> results = new ArrayList<>();

        // 扫描文件
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only PHOTO_PROJECTION columns are fetched, and rows rejected by buildPhotoItem are
        // skipped.
        Cursor photoCursor = context.getContentResolver().query(uri,
                PHOTO_PROJECTION,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " desc");

        try {
            if (photoCursor != null) {
                photoCursor.moveToFirst(); // 游标移动到第一条
                while (!photoCursor.isAfterLast()) {
                    // 构造PhotoModel
                    PhotoModel item = buildPhotoItem(photoCursor);
                    if (item != null) {
                        results.add(item);
                        Log.d("moon", "-" + item.toString());
                    }
                    // 移动到下一个
                    photoCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }

        return results;
    }

    /**
     * 读取系统视频
     */
    public static ArrayList<PhotoModel> getVideoModels(Context context) {
        ArrayList<PhotoModel> results = new ArrayList<>();

        // 扫描文件
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
        // One thumbnail cursor is reused across rows; it is closed before each new query and again
        // in finally.
        Cursor thumbCursor = null;
        try {
            if (cursor != null) {
                cursor.moveToFirst(); // 游标移动到第一条

                while (!cursor.isAfterLast()) {
                    // 构造PhotoModel
                    PhotoModel item = buildVideoItem(cursor);

                    if (item != null) {
                        // 获取对应视频的缩略图片地址
                        String id = "" + Integer.parseInt(item.getId());
                        String[] selectionArgs = {id};
                        // 关闭上一条视频的缩略图游标
                        if (thumbCursor != null) {
                            thumbCursor.close();
                        }
                        thumbCursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                                MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                                selectionArgs,
                                null);

                        if (thumbCursor != null && thumbCursor.moveToFirst()) {
                            //通过Id是一对一的关系，因此只会有一条数据，我们直接取的第一条
                            String thumPath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            item.setThumId(thumPath);
                        } else {
                            // Videos with no thumbnail row still get added, with a null thumbnail
                            // path.
                            item.setThumId(null);
                        }

                        results.add(item);
                        Log.d("moon", "-" + item.toString());
                    }
                    // 移动到下一个
                    cursor.moveToNext();

                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }

        return results;
    }

    //是否联网
    public static void isConnect(Context con) {
        // Replaces the stored context on every call; the dialog callbacks read it back through
        // getContext for their retries.
        context = new WeakReference<>(con);
        if (!SmartManager.getInstance().isConnect()) {
            if (SmartManager.getInstance().getServerList().size() <= 0) {  //联网
                NetworkDisconnectDialog dialog = DialogHelper.createRemoteNetworkDisconnectDialog((Activity) con, new CommonDialog.ButtonListener() {
                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        dialog.cancel();
                        isConnect(getContext());
                    }

                    @Override
                    public void rightBtnClick(DialogInterface dialog) {

                    }
                });
                // The back key cannot close this dialog. The left button cancels it and checks
                // again; the right button does nothing.
                dialog.setBackKeyClose(false);
                dialog.show();
            } else {
                showStbConnectDialog();

            }
        }
    }

}
