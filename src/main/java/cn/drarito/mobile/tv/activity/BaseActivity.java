/*
 * Base activity that gives its subclasses the app's language, heartbeat and session-kick handling.
 * Language is applied to the base context in attachBaseContext and again by applyLanguage in
 * onCreate and onResume. The online and login heartbeats are created in onCreate, paused and
 * resumed with onPause and onResume, and destroyed in onDestroy. Between onStart and onStop a
 * receiver listens for the kick broadcast and calls checkLogin, whose logout result leads to
 * showKickedDialog and from there to showLoginOrNavigate. onActivityResult also turns an encrypted
 * QR-code scan result into a login broadcast.
 */
package cn.drarito.mobile.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.account.LogoutCallback;
import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog.LanguageUtils;
import app.dialog.SmartManager;
import app.dialog2.CommonDialog;
import app.dialog2.LoginDialog;
import app.data.ResultCodes;
import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.MyTvFragment;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;

import crypto.TripleDesCodec;

import config.AppConfig;
import config.DeviceUtils;

import heartbeat.LoginStatusHeartbeat;
import heartbeat.OnlineStatusHeartbeat;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
    /**
     * The login dialog currently tracked; it is replaced through setLoginDialog and cancelled by a
     * successful QR login or by cancelLoginDialog.
     */
    private LoginDialog loginDialog;

    /**
     * Non-null while a kick dialog exists; showKickedDialog checks it so that a second dialog is
     * not stacked on the first.
     */
    private AlertDialog kickedDialog;

    public static final int STORAGE_PERMISSION_REQUESTCODE = 1006;
    public static final int MICROPHONE_PERMISSION_REQUESTCODE = 1005;
    public static final int CAMERA_PERMISSION_REQUESTCODE = 1004;
    public static final int LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE = 1009;

    public static final String TAG = "itvapp";

    public boolean loginEnabled = true;

    /**
     * Registered only between onStart and onStop, so this activity does not handle a kick
     * broadcast that arrives while it is stopped.
     */
    private BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLogin();
        }
    };

    @Override
    public void attachBaseContext(Context newBase) {
        // Below Android N the context is used unchanged. From N on, it is wrapped with the saved
        // language, or with the default language when none is saved, so resources resolve in that
        // language from the start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.attachBaseContext(newBase);
        } else {
            String languageType = AppPreferences.getInstance(newBase).getStringSP("language", "");
            super.attachBaseContext(
                    LanguageUtils.changeAppLanguage(newBase, //
                            StringUtils.isEmpty(languageType) ? LanguageUtils.getDefaultLanguage(newBase) : languageType));
        }
    }

    /**
     * Re-reads the saved language on each call. With a saved value and languageChoose false,
     * Chinese is forced regardless of that value. Otherwise the saved value is applied only if it
     * matches a country-less available locale whose language is English or one of the Thai,
     * Burmese or Chinese options switched on in AppConfig. For example, a saved "th" with
     * supportThailand false changes nothing. With no saved value, the default language is applied.
     */
    public void applyLanguage() {
        String languageType = AppPreferences.getInstance(this).getStringSP("language", "");
        if (!StringUtils.isEmpty(languageType)) {
            // Stored even when it is not applied below, so AppConfig.language always reflects the
            // saved choice.
            AppConfig.language = languageType;
            if (!AppConfig.languageChoose) {
                String language = "zh";
                LanguageUtils.changeAppLanguage(this, language);
                VideoSdk.setLanguage(language);
            } else {
                for (Locale locale : Locale.getAvailableLocales()) {
                    String language = locale.getLanguage();
                    String country = locale.getCountry();
                    if (StringUtils.isEmpty(country)) {
                        if ("en".equals(language) || (AppConfig.supportThailand && "th".equals(language))
                                || (AppConfig.supportBurma && "my".equals(language))
                                || (AppConfig.supportChinese && "zh".equals(language))
                        ) {
                            if (AppConfig.language.equals(language)) {
                                LanguageUtils.changeAppLanguage(this, language);
                                VideoSdk.setLanguage(language);
                            }
                        }
                    }
                }
            }
        } else {
            String language = LanguageUtils.getDefaultLanguage(this);
            LanguageUtils.changeAppLanguage(this, language);
            VideoSdk.setLanguage(language);
        }
    }

    public void cancelLoginDialog() {
        try {
            // The field is cleared only when the dialog was showing; any error thrown by cancel is
            // ignored.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.cancel();
                loginDialog = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs only for a logged-in user. It sends a login request with empty credentials and the last
     * saved token, and LogoutCallback reports the outcome. On logoutSuccess the session is torn
     * down and the kick dialog shown; on failure nothing changes except a warning in the log.
     */
    public void checkLogin() {
        if (ItvContext.isLogin()) {
            new MobileLogin("", "", AppPreferences.getInstance(this).getStringSP("Last_Token", null)).request(new LogoutCallback(this, new LogoutCallback.LogoutListener() {

                @Override
                public void logoutSuccess(Account account) {
                    // The smart connection is dropped and the account logged off before the
                    // dialog, because the dialog's own check requires that no user is logged in.
                    SmartManager.getInstance().disconnect();
                    AccountStore.logoffActiveAccount(BaseActivity.this);
                    showKickedDialog();

                    Logger.i(TAG, "kicked, logoff " + BaseActivity.this.getClass().getSimpleName());

                }

                @Override
                public void logoutFail(Throwable error) {
                    Log.w(TAG, "kick check logout request failed", error);
                }
            }));
        }
    }

    public void showLoginDialog(LoginDialog.LoginCallback loginCallback, boolean canCancel) {
        showLoginOrNavigate(loginCallback, canCancel, true);
    }

    /**
     * When DeviceUtils.isMpt is true, no dialog is used: navigateToLogin runs with nav after 800
     * ms, and loginCallback and canCancel play no part. Otherwise a login dialog is built from
     * those two values and nav plays no part.
     */
    public void showLoginOrNavigate(LoginDialog.LoginCallback loginCallback, boolean canCancel, boolean nav) {
        if (DeviceUtils.isMpt(this)) {
            new Handler().postDelayed(() -> {
                navigateToLogin(nav);
            }, 800);
        } else {
            DialogHelper.creatLoginDialog(this, loginCallback, canCancel).show();
        }

    }

    /**
     * With nav set and at least one saved account, this screen finishes and the account switcher
     * opens. Otherwise a valid configured login URL opens the web login page with action 10. If
     * neither applies, a connection-error toast is shown, and a player screen is also closed.
     */
    private void navigateToLogin(boolean nav) {
        if (nav) {
            List<Account> accounts = AccountStore.getAccountList(BaseActivity.this);
            if (accounts != null && accounts.size() > 0) {
                finish();
                Intent intent = new Intent(this, SwitchAccountActivity.class);
                startActivityForResult(intent, 100);
                return;
            }
        }

        String loginUrl = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");
        if (!StringUtils.isEmpty(loginUrl) && UrlUtils.checkUrlValid(loginUrl)) {
            Intent intent = new Intent(this, WebFrameActivity.class);
            intent.putExtra("action", 10);
            startActivity(intent);
        } else {
            if (this instanceof PlayerActivity) {
                finish();
            }
            Toast.makeText(this, getString(R.string.error_connect_server), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Forces fontScale back to 1.0 on each resources lookup, so the system font-size setting does
     * not enlarge the layouts; the configuration is updated in place only when the scale differs.
     */
    public Resources getResources() {
        // Prevent access to large fonts when systemFontsize!=1.0f
        Resources res = super.getResources();
        if (res != null) {
            Configuration cfg = res.getConfiguration();
            if (null != cfg && cfg.fontScale != 1.0f) {
                cfg.fontScale = 1.0f;
                res.updateConfiguration(cfg, res.getDisplayMetrics());
            }
        }
        return res;
    }

    private boolean isStbVersionSupported(String neededVersion) {
        int val = neededVersion.indexOf(".");
        Log.d(TAG, "Recevied STB version " + neededVersion);
        try {
            return Integer.parseInt(neededVersion.substring(0, val)) > 301;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a QR-code scan result only for the matching request and result codes; any other
        // result passes straight to super at the end.
        if (requestCode == ResultCodes.ActivityResultCodes.REQUEST_CODE && resultCode == ResultCodes.ActivityResultCodes.RESULT_CODE) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                super.onActivityResult(requestCode, resultCode, data);
                // Returns right after super, so super is not called a second time at the end.
                return;
            }
            String result = bundle.getString("result");
            String resultStr;
            try {
                // The scan payload is Triple DES ECB-encrypted JSON whose fields are ct (a
                // millisecond timestamp), v, u and p.
                resultStr = TripleDesCodec.decodeECB("REPLACE_WITH_24_BYTE_KEY", result);
                JSONObject obj = new JSONObject(resultStr);
                String ct = obj.optString("ct");
                // A missing ct gives an empty string, so parseLong throws and the catch below
                // drops the result with only a stack trace.
                long ts = Long.parseLong(ct);
                // The validity parameter is in seconds and defaults to 2 * 3600 = 7200, so a code
                // older than 7,200,000 ms (two hours) is rejected as expired.
                if (System.currentTimeMillis() - ts > ItvContext.getParmInt("cn.drarito.api.config.param.QR_VALID_TIME", 2 * 3600)
                        * 1000) {
                    Toast.makeText(this, R.string.qrcode_expired, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "sao yi sao version = " + obj.optString("v"));
                    String username = obj.optString("u");
                    String password = obj.optString("p");
                    Intent intent = new Intent("cn.drarito.action.LOGIN");
                    // setPackage limits delivery of this login broadcast, which carries the
                    // scanned user name and password, to receivers in this app.
                    intent.setPackage(this.getPackageName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_ID", username);
                    intent.putExtra("cn.drarito.api.config.auth.USER_PWD", password);
                    sendBroadcast(intent);
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.cancel();
                    }

                    // Screens other than MainActivity close after a QR login; the main screen
                    // stays open.
                    if (!(this instanceof MainActivity)) {
                        finish();
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLanguage();

        // Each activity registers itself with both heartbeat singletons; onDestroy removes it
        // again before super.onDestroy.
        OnlineStatusHeartbeat.getInstance().create(this);
        LoginStatusHeartbeat.getInstance().create(this);
    }

    @Override
    public void onDestroy() {
        OnlineStatusHeartbeat.getInstance().destory(this);
        LoginStatusHeartbeat.getInstance().destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * pause heartbeats while the app is in the background.
         */
        OnlineStatusHeartbeat.getInstance().pause();
        LoginStatusHeartbeat.getInstance().pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, so an empty array, as for a cancelled request,
        // shows nothing. The first three cases return without calling super, while the local push
        // case breaks and reaches super below.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_storage), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case MICROPHONE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permiission_tips_micro), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case CAMERA_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_camera), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), //
                            getResources().getString(R.string.perimission_local_push_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * resume heartbeats when back in the foreground.
         */
        OnlineStatusHeartbeat.getInstance().resume();
        LoginStatusHeartbeat.getInstance().resume();

        // Applied again on every resume, so a language saved while this screen was in the
        // background takes effect on return.
        applyLanguage();

    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.drarito.2011");
        // Paired with unregisterReceiver in onStop; keeping the two in these lifecycle methods
        // removes each registration exactly once.
        registerAppReceiver(kickReceiver, filter);
    }

    /**
     * 注册只接收本应用广播的接收器 (Android 13 起需要指明是否导出).
     */
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) an export flag is required; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(kickReceiver);
    }

    public void setLoginDialog(LoginDialog loginDialog) {
        // Cancels the previous dialog, if it is showing, before tracking the new one.
        cancelLoginDialog();
        this.loginDialog = loginDialog;
    }

    /**
     * Static, so it is shared by all activities; showKickedDialog resets it to empty.
     */
    public static String lastUserName = "";

    public void showKickedDialog() {
        // Shown only when no user is logged in and this activity has no kick dialog yet.
        if (!ItvContext.isLogin() && kickedDialog == null) {
            Logger.i(TAG, "show kicked dialog");
            lastUserName = "";
            kickedDialog = DialogHelper.createAlertDialog(BaseActivity.this, getString(R.string.yes), new CommonDialog.ButtonListener() {

                @Override
                public void leftBtnClick(DialogInterface dialog) {
                    // Clearing the field lets a later kick show a new dialog. The right button
                    // dismisses without clearing it, so after that this activity shows no further
                    // kick dialog.
                    dialog.cancel();
                    kickedDialog = null;

                    // After confirming, the user is sent to login with navigation allowed. The
                    // main screen also refreshes its MyTvFragment, and a player screen closes one
                    // second later.
                    showLoginOrNavigate(null, true, true);
                    if (BaseActivity.this instanceof MainActivity) {
                        Fragment fragment = ((MainActivity) BaseActivity.this).getFragment();
                        if (fragment instanceof MyTvFragment) {
                            ((MyTvFragment) fragment).refreshData();
                        }
                    } else if (BaseActivity.this instanceof PlayerActivity) {
                        new Handler().postDelayed(() -> {
                            closeActivity();
                        }, 1000);
                    }

                }

                @Override
                public void rightBtnClick(DialogInterface dialog) {
                    dialog.dismiss();
                }

                private void closeActivity() {
                    BaseActivity.this.finish();
                }
            });
            kickedDialog.setMessage(getString(R.string.error_kicked) + "\n(202011)");
            kickedDialog.show();
        }
    }

}
