/*
 * Configures an update library with device, version and account values, then registers this object
 * as its download listener. When the library reports a completed package whose version differs
 * from the installed one, and the file exists, complete posts a message to a handler. The handler
 * shows a non-cancelable install dialog. The install button checks, on Android O and later,
 * whether this app may install packages, and sends the user to that settings screen if not.
 * Otherwise it launches the system installer on the downloaded APK. apkPath is written in complete
 * and read by the install button. The class also offers lookups through content providers and an
 * explicit broadcast bridge to the library's receiver.
 */
package app.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.update.core.api.bean.ItvPackage;

import com.iptv.mpt.mm.R;

import app.net.UpdateProgressListener;
import util.ResourceUtils;
import handler.SafeHandler;
import update.UpdateConfigBuilder;

import java.io.File;

public class UpdateManager implements UpdateProgressListener {

    public static final String UPDATE_MANAGER_TAG = "cn.drarito.mobile.tv.utils.UpdateManager";
    private static final String UPGRADE_KEY = "Upgrade";
    /**
     * 服务配置
     */
    private static final String SERVER_LIST_URI = "content://cn.drarito.auth.provider/server_list";
    private static final String WAY_LOGIN_URI = "content://cn.drarito.auth.provider/way_login";

    private final Context context;
    private AlertDialog dialog;
    private String apkPath;

    public UpdateManager(Context context) {
        this.context = context;

        UpdateConfigBuilder parm = new UpdateConfigBuilder();
        parm.setApplicationName("TvMobile");
        parm.setChipType(Build.BRAND);
        parm.setCurrentVersion(getVersionName());
        parm.setDefaultHost("http://update.test.example");
        parm.setHost(getHost());
        parm.setImg(Build.DISPLAY);
        parm.setMacAddress(getWifiMacAddress());
        parm.setOid(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"));
        parm.setMcid("");
        parm.setProductModel("Mobile");
        parm.setAppName("ItvAndroidMobile");
        parm.setSaveDir(context.getCacheDir() + "/update");
        parm.setUid(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        parm.setUpdateType("2");
        parm.setCityId(ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID"));
        // The update key is a token built from the device, the user id and the platform tag.
        parm.setUkey(
                crypto.TripleDesCodec.createOrderToken(VideoSdk.getDevice(),
                        ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null, VideoSdk.platformTag)
        );

        update.UpdateManager.init(parm);
        // After this registration the library calls complete, failure and the other listener
        // methods below.
        update.UpdateManager.listenerHolder.setOnDownloadListener(this);
    }

    public static Context getContext(UpdateManager updateManager) {
        return updateManager.context;
    }

    public static String getApkPath(UpdateManager updateManager) {
        return updateManager.apkPath;
    }

    public static AlertDialog getDialog(UpdateManager updateManager) {
        return updateManager.dialog;
    }

    /**
     * Stores the dialog and returns it, so the handler can build and store a dialog in one
     * expression.
     */
    public static AlertDialog setDialog(UpdateManager updateManager, AlertDialog dialog) {
        updateManager.dialog = dialog;
        return dialog;
    }

    private String getWifiMacAddress() {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    /**
     * Reads the "way_login" column of the first provider row. Only the value "StbLogin" yields the
     * device's own model; anything else, including no row or a query exception, yields "MPIPTV".
     */
    private String getDeviceModel() {
        Cursor cursor = null;
        String auth = null;
        try {
            Uri authProviderUri = Uri.parse(WAY_LOGIN_URI);
            if (context != null) {
                cursor = context.getContentResolver().query(authProviderUri, null, null,
                        null, null);
                if (cursor != null && cursor.moveToNext()) {
                    auth = cursor.getString(cursor.getColumnIndex("way_login"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String FEAT = "StbLogin";
        return ResourceUtils.equal(auth, FEAT) ? Build.MODEL : "MPIPTV";
    }

    /**
     * 获取版本信息
     *
     * @return String versionName
     */
    private String getVersionName() {
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // Drops the last character of versionName, e.g. "2.1.3a" becomes "2.1.3".
            versionName = versionName.substring(0, versionName.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 更新完成
     *
     * @param itvPackage itvPackage
     */
    @Override
    public void complete(ItvPackage itvPackage) {
        if (itvPackage != null) {
            Logger.i(UPDATE_MANAGER_TAG, "mobile apk update complete");

            String serverVersion = itvPackage.getPackageVersion();
            String currentVersion = getVersionName();
            // Trims one more trailing character when it is not a digit. For example, "2.1.3ab"
            // becomes "2.1.3a" in getVersionName and "2.1.3" here, so it can be compared with the
            // server's version.
            if (!ResourceUtils.empty(currentVersion)
                    && !Character.isDigit(currentVersion.charAt(currentVersion.length() - 1))) {
                currentVersion = currentVersion.substring(0, currentVersion.length() - 1);
            }
            // Matching versions produce no prompt. Any difference, older or newer, leads to the
            // install dialog.
            if (!ResourceUtils.equal(serverVersion, currentVersion)) {
                apkPath = itvPackage.getPackageExistPath();
                File apkFile = new File(apkPath);
                try {
                    // The dialog is requested only when the file exists at the path the library
                    // reported.
                    if (apkFile.exists()) {
                        Message msg = new Message();
                        // 1 is the only message code the handler acts on.
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.i(UPDATE_MANAGER_TAG, "mobile apk update complete, itvPackage is null");
        }
    }

    @Override
    public void updatePackageCheck() {

    }

    @Override
    public void decodeInfo(int total, String templateId, String heighestVersion,
                           String packageUrl, String md5) {

    }

    @Override
    public void downloadInfo(String length, boolean mobile, int total,
                             String heighestVersion, String packageUrl, String packgeCurrent, String downPackage) {

    }

    @Override
    public void start() {

    }

    @Override
    public void failure(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * UI work is posted through this handler instead of running directly in the listener callback.
     */
    private final SafeHandler handler = new SafeHandler(new Handler.Callback() {
        private void onInstallClick(DialogInterface dialog, int which) {
            int sdk = Build.VERSION.SDK_INT;
            // From Android O the app needs the "install unknown apps" permission. Without it the
            // user is sent to that settings page and no install is started.
            if (sdk >= Build.VERSION_CODES.O) {
                boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    Uri packageUri = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = null;
            // From Android N a file URI can't be handed to another app, so a FileProvider content
            // URI is used, with the authority package name plus ".fileprovider".
            if (sdk >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));
            } else {
                uri = Uri.fromFile(new File(apkPath));
            }

            Logger.d("installer", "uri==" + uri.getPath());
            // Lets the installer read the content URI it is given.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            context.startActivity(intent);
            // This dialog is the clicked dialog passed in as a parameter, which hides the field of
            // the same name.
            dialog.cancel();
        }

        private static void onCancelClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any dialog still showing is cancelled first, so repeated completions leave
                    // only one dialog open.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                        dialog = null;
                    }
                    setDialog(UpdateManager.this, new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.update_title))
                            .setMessage(context.getString(R.string.update_alert))
                            .setPositiveButton(context.getString(R.string.btn_ok), (dialog, which) -> {
                                onInstallClick(dialog, which);
                            })
                            .setNegativeButton(context.getString(R.string.btn_cancel), (dialog, which) -> {
                                onCancelClick(dialog, which);
                            })
                            .setCancelable(false).create());
                    dialog.show();
                    break;
            }
            // Returning false reports the message as not handled by this callback.
            return false;
        }
    });

    /**
     * 从配置参数获取更新服务器地址
     *
     * @return host
     */
    public String getHost() {
        String host = "";
        try {
            host = ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE");
            if (host.startsWith("http://")) {
                host = host.substring(7);
                // When there is no "/" after the host, the whole remainder is kept.
                host = host.substring(0, host.indexOf("/") >= 0 ? host.indexOf("/") : host.length());
                host = "http://" + host;
            }
        } catch (Exception e) {
            // On any exception, host is returned as it stood when the exception was raised.
            return host;
        }
        return host;
    }

    /**
     * 通过内容提供商获取数据
     *
     * @return url
     */
    public String getUrlFromProvider() {
        Cursor cursor = null;
        String url = null;
        try {
            Uri serverList = Uri.parse(SERVER_LIST_URI);
            if (context == null)
                return null;
            // UPGRADE_KEY is passed as the selection. The loop then reads column 0 as the key and
            // column 1 as the URL, and the first matching row wins. The result is null when no row
            // matches or the query fails.
            cursor = context.getContentResolver().query(serverList, null, UPGRADE_KEY,
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    if (key.equals(UPGRADE_KEY)) {
                        url = cursor.getString(1);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(UPDATE_MANAGER_TAG, "Get Request Package Info Address From Provider Error!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }

    /**
     * 广播形式桥接
     */
    public void updateInLib(String action) {
        if (context == null)
            return;
        Intent intent = new Intent();
        // An explicit component makes the broadcast reach only that receiver class in this app's
        // own package, with the caller's action.
        ComponentName componentName = new ComponentName(context.getPackageName(),
                "cn.drarito.update.core.backstage.UpdateReceiver");
        intent.setComponent(componentName);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

}
