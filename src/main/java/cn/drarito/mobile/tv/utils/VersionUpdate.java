/*
 * Checks the upgrade server for a newer app version, then downloads, tracks and installs the APK.
 * checkVersion calls UpgradeChecker, whose callbacks do one of three things: clear any stored
 * package, show the download prompt, or offer to install an earlier complete download. The
 * prompt's download button starts DownloadTask, which writes the file on a background thread and
 * publishes percentages to a notification. It then signals the handler, which installs the file
 * and stores its path, size and app type in AppPreferences. hasDownloaded compares those stored
 * values with the file on disk. UpdateCallback is told to acquire permission or to exit, and
 * checkVersion must supply it before any dialog button is pressed.
 */
package cn.drarito.mobile.tv.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog2.CommonDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;

import client.HttpExecutor;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;

import handler.SafeHandler;

import app.method.HttpGetMethod;

import upgrade.UpgradeChecker;

public class VersionUpdate {

    /**
     * Single id used both to post and to cancel the progress notification.
     */
    public static final int NOTIFICATION_ID = 8537;

    private static final int MSG_DOWNLOAD_ERROR = 101;

    private static final int MSG_DOWNLOAD_SUCCESS = 102;

    /**
     * Static and set by onUpdata; DownloadTask reads it when the download starts.
     */
    private static String downloadUrl;

    private static final String DOWNLOAD_DIR = "/itv_client/download";

    private static final String APK_FILE_NAME = "itv_client.apk";

    /**
     * Set by hasDownloaded or DownloadTask, and read by installApk and saveDownloadState.
     */
    private File apkFile;

    private int downloadedSize;

    private Dialog checkDialog;

    private Notification.Builder notificationBuilder;

    private UpdateCallback callback;

    /**
     * Content length reported by the server; a negative value, meaning unknown, makes the download
     * fail.
     */
    public long totalSize;

    /**
     * Last percentage sent to the notification, so an unchanged value is not re-posted.
     */
    private int lastProgress;

    private NotificationManager notificationManager;

    private Notification notification;

    /**
     * The success path installs first, then persists the download state so a later check finds the
     * finished file.
     */
    public SafeHandler handler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == MSG_DOWNLOAD_ERROR) {
                Toast.makeText(context, context.getString(R.string.msg_download_error),
                        Toast.LENGTH_LONG).show();
            } else if (what == MSG_DOWNLOAD_SUCCESS) {
                Log.i("VersionUpdate", "download success");
                installApk();
                saveDownloadState();
            }
            return false;
        }
    });

    /**
     * Time the checking dialog was last shown, used to keep it visible for at least 3 seconds.
     */
    private long checkStartTime = 0;

    public boolean forceUpdate = false;

    public String downloadDir = "";

    /**
     * Once set, installation and progress notifications are suppressed; nothing in this class
     * resets it.
     */
    private boolean exitFlag = false;

    private final Context context;

    private final AlertDialog downloadDialog;

    private PendingIntent pendingIntent;

    /**
     * The download button asks for permission and starts a download unless one is already running.
     * The cancel button reports forceUpdate to forceExit. Both close the dialog. makeNotification
     * runs here so notificationManager exists before setExitFlag or progress updates use it.
     */
    public VersionUpdate(Context context) {
        this.context = context;
        downloadDialog = DialogHelper.createAlertDialog(context,
                context.getString(R.string.btn_download),
                context.getString(R.string.btn_cancel),
                new CommonDialog.ButtonListener() {
                    @Override
                    public void leftBtnClick(DialogInterface dialogInterface) {
                        if (!Application.isDownloading) {
                            callback.acquirePermission();
                            startDownload();
                        } else {
                            Toast.makeText(VersionUpdate.this.context,
                                    VersionUpdate.this.context.getString(R.string.msg_is_loading),
                                    Toast.LENGTH_SHORT).show();
                        }
                        VersionUpdate.this.downloadDialog.cancel();
                    }

                    @Override
                    public void rightBtnClick(DialogInterface dialogInterface) {
                        callback.forceExit(forceUpdate);
                        VersionUpdate.this.downloadDialog.cancel();
                    }
                });
        makeNotification();
    }

    /**
     * Opens the APK through ACTION_VIEW with the package-archive MIME type and a file URI; it is
     * skipped after setExitFlag, and any exception is only logged.
     */
    private void installApk() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!exitFlag)
                context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the manifest "apptype" meta-data, directory, completion flag and byte length that
     * hasDownloaded compares later; if the meta-data cannot be read, an empty app type is saved.
     */
    private void saveDownloadState() {
        String appId = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            appId = appInfo.metaData.getString("apptype");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreferences.getInstance(context).saveStringSP("app_type", appId);
        AppPreferences.getInstance(context).saveStringSP("file_path",
                downloadDir);
        AppPreferences.getInstance(context).saveBooleanSP("file_downloaded",
                true);
        AppPreferences.getInstance(context).saveLongSP("file_size",
                apkFile.length());
    }

    /**
     * Not cancelable, so the user must choose: OK installs the existing file and then asks for
     * permission, and Cancel reports forceUpdate to forceExit.
     */
    private void showUpdateConfirmDialog() {
        AlertDialog confirmDialog = DialogHelper.createAlertDialog(context,
                context.getString(R.string.btn_ok),
                context.getString(R.string.btn_cancel),
                new CommonDialog.ButtonListener() {
                    @Override
                    public void leftBtnClick(DialogInterface dialogInterface) {
                        dialogInterface.cancel();
                        installApk();
                        callback.acquirePermission();
                    }

                    @Override
                    public void rightBtnClick(DialogInterface dialogInterface) {
                        dialogInterface.cancel();
                        callback.forceExit(forceUpdate);
                    }
                });
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle(context.getString(R.string.update_title));
        confirmDialog.setMessage(context.getString(R.string.update_alert));
        confirmDialog.show();
    }

    private void showDownloadingDialog(String message) {
        downloadDialog.show();
        downloadDialog.setTitle(context.getString(R.string.update_title));
        downloadDialog.setMessage(message);
        downloadDialog.setCancelable(false);
    }

    /**
     * Deletes the package at the stored path and resets all four stored keys, so a stale file is
     * never offered after the server reports no update.
     */
    private void clearDownloadState() {
        String downloadDir = AppPreferences.getInstance(context).getStringSP(
                "file_path", "");
        File file = new File(downloadDir, APK_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
        AppPreferences.getInstance(context).saveStringSP("app_type", "");
        AppPreferences.getInstance(context).saveStringSP("file_path", "");
        AppPreferences.getInstance(context).saveBooleanSP("file_downloaded",
                false);
        AppPreferences.getInstance(context).saveLongSP("file_size", 0L);
    }

    /**
     * 本地是否已有与当前应用类型一致且完整的安装包
     */
    private boolean hasDownloaded() {
        String appType = "";
        try {
            boolean downloaded = AppPreferences.getInstance(context).getBooleanSP("file_downloaded", false);
            String filePath = AppPreferences.getInstance(context).getStringSP("file_path", "");
            String savedAppType = AppPreferences.getInstance(context).getStringSP("app_type", "");
            long fileSize = AppPreferences.getInstance(context).getLongSP("file_size", 0L);
            try {
                appType = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).metaData.getString("apptype");
            } catch (Exception e) {
                e.printStackTrace();
            }
            apkFile = new File(filePath, APK_FILE_NAME);
            // All four conditions must hold. For example, stored size 1048576, a file of 1048576
            // bytes and a matching app type give true, while a partial 600000-byte file gives
            // false. apkFile is assigned as a side effect, so installApk can use it afterwards.
            return downloaded && apkFile.exists() && apkFile.length() == fileSize
                    && savedAppType.equals(appType);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭检查更新对话框，对话框至少显示3秒，返回剩余的延迟时间
     */
    private int dismissCheckDialog(boolean immediately) {
        if (immediately) {
            checkDialog.dismiss();
            return 0;
        }
        // Example: shown 1200 ms ago gives delay 1800, so the dismissal is posted and 1800 is
        // returned for the caller's toast to use. Shown over 3000 ms ago closes the dialog at once
        // and returns 0.
        int delay = (int) (3000L - (System.currentTimeMillis() - checkStartTime));
        if (delay < 0) {
            checkDialog.dismiss();
            return 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDialog.dismiss();
            }
        }, delay);
        return delay;
    }

    private void startDownload() {
        new DownloadTask().execute();
    }

    private boolean isSdcardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Accepts null, and logs close failures instead of throwing them, so the finally block in
     * DownloadTask can close both streams.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null type returns without storing the callback. SETTING shows the checking dialog and
     * toasts for the result; MAIN checks silently. With no upgrade URL configured, only
     * acquirePermission is called.
     */
    public void checkVersion(final CheckType checkType, UpdateCallback callback) {
        if (checkType == null) {
            return;
        }
        this.callback = callback;
        if (checkType == CheckType.SETTING) {
            showCheckUpdateDialog();
        }
        String upgradeUrl = ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE");
        if (StringUtils.isEmpty(upgradeUrl)) {
            if (checkType == CheckType.SETTING) {
                dismissCheckDialog(true);
            }
            this.callback.acquirePermission();
            return;
        }
        UpgradeChecker.check(context, upgradeUrl, ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"),
                new UpgradeChecker.CheckCallback() {
                    @Override
                    public void onNotUpdata() {
                        VersionUpdate.this.callback.acquirePermission();
                        clearDownloadState();
                        if (checkType == CheckType.SETTING) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.version_lastest),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, dismissCheckDialog(false));
                        }
                    }

                    @Override
                    public void onUpdata(String url, String message, boolean force) {
                        downloadUrl = url;
                        forceUpdate = force;
                        Log.i("VersionUpdate", "forceupdate==" + forceUpdate + ",url==" + downloadUrl);
                        boolean downloaded = hasDownloaded();
                        Log.i("VersionUpdate", "has downloaded=" + downloaded);
                        // A new URL with no finished download shows the download prompt; a
                        // finished download shows the install prompt whatever the URL is. An empty
                        // URL with nothing downloaded shows no dialog.
                        if (!StringUtils.isEmpty(downloadUrl) && !downloaded) {
                            showDownloadingDialog(message);
                        } else if (downloaded) {
                            showUpdateConfirmDialog();
                        }
                        if (checkType == CheckType.SETTING) {
                            dismissCheckDialog(true);
                        }
                    }

                    @Override
                    public void onUpdataError(Throwable e) {
                        // The error toast waits for the check dialog's remaining time, and
                        // permission is still requested, so the app keeps going after a failed
                        // check.
                        if (checkType == CheckType.SETTING) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.version_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, dismissCheckDialog(false));
                        }
                        VersionUpdate.this.callback.acquirePermission();
                    }
                });
    }

    /**
     * The notification starts at "0%", and its content intent wraps an empty Intent, so tapping it
     * targets no specific screen.
     */
    public void makeNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getText(R.string.app_name);
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.version_loading_name));
        notificationBuilder.setContentText("0%").setTicker(appName).setSmallIcon(R.drawable.ic_launcher);
        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Also removes any progress notification already showing.
     */
    public void setExitFlag() {
        exitFlag = true;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The dialog is built once and reused; each show resets checkStartTime for the minimum-display
     * rule.
     */
    public void showCheckUpdateDialog() {
        if (checkDialog == null) {
            checkDialog = new Dialog(context, R.style.NoTitleDialog);
            checkDialog.setContentView(R.layout.dialog_checkupdate);
        }
        checkStartTime = System.currentTimeMillis();
        checkDialog.show();
    }

    /**
     * Below 100 the percentage is posted; at 100 or above, or after setExitFlag, the notification
     * is cancelled.
     */
    public void showNotification(int progress) {
        if (!exitFlag) {
            if (notificationBuilder == null) {
                return;
            }
            notificationBuilder.setContentText(progress + "%");
            if (100 > progress && !exitFlag) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } else {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * acquirePermission is called at the end of each check outcome and before a download starts;
     * forceExit receives forceUpdate when the user declines.
     */
    public interface UpdateCallback {
        void acquirePermission();

        void forceExit(boolean forceupdate);
    }

    /**
     * Downloads downloadUrl into apkFile on a background thread and reports the result to handler
     * with MSG_DOWNLOAD_SUCCESS or MSG_DOWNLOAD_ERROR. Application.isDownloading stays true only
     * while the download runs.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public Void doInBackground(Void... params) {
            BufferedInputStream in = null;
            FileOutputStream out = null;
            try {
                Application.isDownloading = true;
                if (isSdcardMounted()) {
                    // External storage is used when mounted; otherwise the app's internal files
                    // directory is used.
                    downloadDir = Environment.getExternalStorageDirectory().getPath() + DOWNLOAD_DIR;
                    File dir = new File(downloadDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    downloadDir = context.getFilesDir().getAbsolutePath();
                }
                apkFile = new File(downloadDir, APK_FILE_NAME);
                apkFile.delete();
                HttpGetMethod request = new HttpGetMethod(downloadUrl);
                HttpResponse response = new HttpExecutor().execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    in = new BufferedInputStream(response.getEntity().getContent());
                    totalSize = response.getEntity().getContentLength();
                    if (totalSize >= 0) {
                        // Both branches write to the same path as apkFile, because the internal
                        // downloadDir equals getFilesDir, where openFileOutput creates its files.
                        if (isSdcardMounted()) {
                            out = new FileOutputStream(apkFile);
                        } else {
                            // 仅本应用可写，其他应用无法替换内部存储中的安装包；安装程序仍可读取
                            out = context.openFileOutput(APK_FILE_NAME, Context.MODE_PRIVATE);
                            apkFile.setReadable(true, false);
                        }
                        byte[] buffer = new byte[1024];
                        downloadedSize = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            downloadedSize += read;
                            out.write(buffer, 0, read);
                            // The cast truncates, e.g. 51200 of 102400 bytes gives 50, and 102399
                            // of 102400 gives 99.
                            publishProgress((int) (downloadedSize * 100.0 / totalSize));
                        }
                        out.flush();
                        out.close();
                        in.close();
                        // The flag is cleared before success is signalled, so the download button
                        // works again afterwards.
                        Application.isDownloading = false;
                        handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                        return null;
                    }
                    // Reached when the content length is unknown: no file is written and an error
                    // is reported.
                    Application.isDownloading = false;
                    handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                } else {
                    Application.isDownloading = false;
                    handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Application.isDownloading = false;
                handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            } finally {
                closeQuietly(out);
                closeQuietly(in);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Only changed percentages reach the notification, and none do after setExitFlag.
            if (lastProgress != values[0].intValue() && !exitFlag) {
                showNotification(values[0]);
                lastProgress = values[0];
            }
        }
    }

    /**
     * SETTING adds the visible checking dialog and result toasts; MAIN runs the check without
     * them.
     */
    public enum CheckType {
        MAIN,
        SETTING
    }

}
