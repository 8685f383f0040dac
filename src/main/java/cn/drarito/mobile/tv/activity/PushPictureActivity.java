/*
 * Shows the device's photos in a grid and pushes a tapped image to the connected device through a
 * local M3u8Proxy address. onCreate loads the photo list on a worker thread and sends message 999;
 * the handler then sets the PushPhotoAdapter and hides the progress overlay 200 ms later. A tap
 * shows the overlay, schedules MSG_HIDE_PROGRESS two seconds later, marks the cell as selected
 * and, if connected, sends the proxy URL with pushFilePicture. Leaving the screen calls pushStop
 * on the push manager.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.model.ArchType;

import app.adapter.PushPhotoAdapter;

import java.util.ArrayList;

import app.data.PhotoModel;

import app.dialog.DeviceMode;
import app.dialog.MediaQueryHelper;
import app.dialog.SmartManager;

public class PushPictureActivity extends BaseActivity {
    /**
     * Hides the progress overlay; it is sent with a 2000 ms delay on each tap, so the overlay
     * clears on its own.
     */
    private static final int MSG_HIDE_PROGRESS = 100;
    public PushPhotoAdapter photoAdapter = null;
    private Context context;
    private GridView gridView;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                default:
                    break;
                case 999:
                    //列出所有本地照片
                    photoAdapter = new PushPhotoAdapter(context, photoList);
                    gridView.setAdapter(photoAdapter);
                    // The short delay keeps the overlay up briefly after the adapter is attached.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                        }
                    }, 200);
                    break;
                case MSG_HIDE_PROGRESS:
                    progressLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };
    private ArrayList<PhotoModel> photoList = null;
    private LinearLayout progressLayout = null;
    private View progressView = null;

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_picture);
        context = this;
        gridView = findViewById(R.id.gridViewPhotoGrid);
        progressLayout = findViewById(R.id.progressBar);
        // The empty listener makes the overlay clickable, so it consumes taps and they don't reach
        // the grid beneath while it is visible.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoList = MediaQueryHelper.getPhotoModels(context);
                handler.sendEmptyMessage(999);
            }
        }).start();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                progressLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 2000);
                if (photoAdapter != null) {
                    // Selection is marked before the connection check, so a cell is highlighted
                    // even when nothing is pushed.
                    photoAdapter.setSelectView(position, view);
                }
                if (!SmartManager.getInstance().isConnect()) {
                    MediaQueryHelper.isConnect(context);
                    // Without a connection the pending hide message is dropped and the overlay is
                    // hidden at once.
                    handler.removeMessages(MSG_HIDE_PROGRESS);
                    progressLayout.setVisibility(View.GONE);
                    return;
                }
                PhotoModel model = photoList.get(position);
                String file = model.getData();
                String url = PushFragment.FILE_PREFIX + file;
                try {
                    M3u8Proxy.getInstance().init(context, ArchType.automatic, true);
                    // The type path comes from the text after the last dot, e.g.
                    // /sdcard/DCIM/p.jpg gives image/jpg.
                    int index = file.lastIndexOf(".");
                    String path = "image/" + file.substring(index + 1);
                    url = M3u8Proxy.getInstance().getProxyUrl(url, DeviceMode.getIp(), path);
                    Logger.d("itvapp", url);
                    PushFragment.getSmartManager().pushFilePicture(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Push failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // pushStop is sent before the activity is torn down, so a picture pushed from here is
        // stopped when the user leaves.
        PushFragment.getSmartManager().pushStop();//结束推送
        super.onDestroy();
    }
}
