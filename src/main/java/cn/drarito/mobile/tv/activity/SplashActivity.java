/*
 * Runs the launch screen: it shows an opening advert (a cached image, a cached video, or the
 * built-in splash picture) while it loads settings and logs the user in. onCreate reads manifest
 * meta-data and saved preferences into AppConfig, applies a UI language, starts the advert, and
 * then asks once for install permission before calling startLoginFlow. startLoginFlow initialises
 * VideoSdk and, depending on the package name and the login-centre switch, logs in, loads the
 * login-node list, or does both. A one-second countdown in `time`, the login listener and the node
 * callback all call enterMainScreen. That method only leaves the screen once the flags it checks
 * allow it. Failures show an error dialog whose retry path depends on whether the error code is in
 * noRetryErrorCodes.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import player.Player2;
import player.PlayerFactory;

import app.account.LoginCallback;
import advert.Advert;
import config.AppConfig;
import config.DeviceUtils;
import app.data.ResultCodes.ActivityResultCodes;
import app.dialog.AdvertManager;
import app.dialog.AppPreferences;
import app.dialog.AppStatusHolder;
import app.dialog.DeviceMode;
import app.dialog.DialogHelper;
import app.dialog.ImageCache;
import app.dialog.LoginNodeManager;
import app.dialog.UserInfoStore;
import app.dialog2.LoginDialog;
import handler.SafeHandler;
import app.player.HlsPlayer;
import app.player.MultiPlayer;
import app.system.VideoSystemHelper;
import app.util2.UrlUtils;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import crypto.TripleDesCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements LoginNodeManager.LoginNodeCallback through success(List) and failure(Throwable) for
 * the node list, and SurfaceHolder.Callback so that video adverts start only once their surface
 * exists.
 */
public class SplashActivity extends FragmentActivity implements LoginNodeManager.LoginNodeCallback, SurfaceHolder.Callback {
    private static final String TAG = "itvapp.SplashActivity";

    /**
     * Message id for the countdown tick, which the handler re-posts once per second until `time`
     * reaches -1.
     */
    private static final int MSG_COUNTDOWN = 1;
    /**
     * 是否已经在登录账号
     */
    private boolean loginSucceeded = false, exiting = false, nodesLoaded = false, firstLogin = false;
    private MediaPlayer mp;
    private SurfaceView video;
    private ImageView image;
    public String userName = "", userPassword = "";
    /**
     * Seconds left on the splash. The value -1 means the countdown has finished, and the login and
     * node callbacks check for it before calling enterMainScreen. With the default 5 and the first
     * tick sent at once, the sixth tick drops it to -1, about 5 s after start.
     */
    private int time = 5;//动画时长
    /**
     * Error codes for which a retry does not simply repeat the same login; filled by
     * initErrorCodes and read by both retry callbacks.
     */
    private List<String> noRetryErrorCodes;
    /**
     * Drives the countdown on the main thread. Removing pending ticks first means that if the
     * countdown is started twice, the chains merge and only one tick per second continues.
     */
    private SafeHandler mHandler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    mHandler.removeMessages(MSG_COUNTDOWN);
                    time--;
                    // Only exactly -1 ends the countdown; no further tick is posted after that, so
                    // enterMainScreen runs once from this path.
                    if (time == -1) {
                        enterMainScreen();
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * The single error dialog on screen. Every path that shows a new one dismisses the old one
     * first, and onBackPressed and onDestroy dismiss it too.
     */
    public AlertDialog dialog = null;
    private LoginDialog loginDialog;
    /**
     * Cached advert video chosen in loadAdvert and read later in surfaceCreated; it may be null if
     * nothing was cached.
     */
    private File videoFile;
    /**
     * Node list received in success(List) from LoginNodeManager.
     */
    public List<LoginNode> loginNode;

    /**
     * 申请安装权限,之后进入登录流程
     */
    private void requestInstallPermission(Activity context) {
        // Defaults to true, so the permission is requested on the first launch only; the flag is
        // saved as false right after the request is made.
        boolean requestPermission = AppPreferences.getInstance(context).getBooleanSP("request_permission", true);
        AppConfig.requestPermission = requestPermission;
        if (!requestPermission) {
            startLoginFlow();
            return;
        }
        Set<String> permissionList = new HashSet<>();
        // The list is filled only on API 23+ and only when the install permission is not yet
        // granted; an empty list goes straight to login.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        if (permissionList.size() > 0) {
            // Request code 1006 is matched in onRequestPermissionsResult, which starts the login
            // flow whether or not the user granted the permission.
            ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), 1006);
            AppPreferences.getInstance(context).saveBooleanSP("request_permission", false);
        } else {
            startLoginFlow();
        }
    }

    /**
     * Copies the app's manifest meta-data into AppConfig. For each switch key, a key that is
     * present sets the flag to true when its value is "on" and to false otherwise, and a key that
     * is absent leaves the current default in place.
     */
    private void readMetaData() {
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = appInfo.metaData;
            try {
                // The user-centre domain is optional, so it has its own try block and a missing
                // key is only logged.
                AppConfig.userCenterDomain = b.get("domain_user_center").toString();
            } catch (Exception e) {
                Log.d(TAG, "there is not user center domain at manifest.xml");
            }
            AppConfig.rootDomain = b.get("domain").toString();
            Object smartplayOnoff = b.get("smartplay_onoff");
            if (smartplayOnoff != null) {
                AppConfig.smartplayOnoff = smartplayOnoff.toString().equals("on");
            }

            Object parentalOnoff = b.get("parental_onoff");
            if (parentalOnoff != null) {
                AppConfig.parentalOnoff = parentalOnoff.equals("on");
            }
            Object changePasswordOnoff = b.get("changepassword_onoff");
            if (changePasswordOnoff != null) {
                AppConfig.changePasswordOnoff = changePasswordOnoff.toString().equals("on");
            }
            Object supportChinese = b.get("support_chinese");
            if (supportChinese != null) {
                AppConfig.supportChinese = supportChinese.toString().equals("on");
            }
            Object supportThailand = b.get("support_thailand");
            if (supportThailand != null) {
                AppConfig.supportThailand = supportThailand.toString().equals("on");
            }
            Object supportBurma = b.get("support_burma");
            if (supportBurma != null) {
                AppConfig.supportBurma = supportBurma.toString().equals("on");
            }
            Object aboutDisplay = b.get("about_display");
            if (aboutDisplay != null) {
                AppConfig.aboutDisplay = aboutDisplay.toString().equals("on");
            }
            Object communityDisplay = b.get("community_display");
            if (communityDisplay != null) {
                AppConfig.communityDisplay = communityDisplay.toString().equals("on");
            }
            Object supportFavorite = b.get("support_favorite");
            if (supportFavorite != null) {
                AppConfig.favoriteEnabled = supportFavorite.toString().equals("on");
            }
            // Stored as a raw string rather than as an on/off switch.
            Object oid = b.get("oid_default");

            if (oid != null) {
                AppConfig.oidDefault = oid.toString();
            }
            Object remoteControlOnoff = b.get("remote_control_onoff");

            if (remoteControlOnoff != null) {
                AppConfig.remoteControlOnoff = remoteControlOnoff.toString().equals("on");
            }

            Object voice = b.get("baidu_voice");
            if (voice != null) {
                AppConfig.SHOW_VOICE = voice.toString().equals("on");
            }
            Object languageChoose = b.get("language_choose");
            if (languageChoose != null) {
                AppConfig.languageChoose = languageChoose.toString().equals("on");
            }
           Object loginCenterOnoff = b.get("user_center");
            if (loginCenterOnoff != null) {
                AppConfig.loginCenterOnoff = loginCenterOnoff.toString().equals("on");
            }
          Object remoteControlNew = b.get("remote_control_new");
            if (remoteControlNew != null) {
                AppConfig.remoteControlNew = remoteControlNew.toString().equals("on");
            }
           Object prohibitRemoteControl = b.get("prohibit_remote_control");
            if (prohibitRemoteControl != null) {
                AppConfig.prohibitRemoteControl = prohibitRemoteControl.toString().equals("on");
            }
         Object remoteControlMouse = b.get("remote_control_mouse");
            if (remoteControlMouse != null) {
                AppConfig.remoteControlMouse = remoteControlMouse.toString().equals("on");
            }
           Object remoteControlShutdown = b.get("remote_control_shutdown");
            if (remoteControlShutdown != null) {
                AppConfig.remoteControlShutdown = remoteControlShutdown.toString().equals("on");
            }
            // Unlike the values above, this flag comes from saved preferences, with a default of
            // false.
            AppConfig.testDisplay = AppPreferences.getInstance(SplashActivity.this).getBooleanSP("TEST_DISPLAY",false);


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化不处理错误码
     */
    private void initErrorCodes() {
        // Rebuilds the list on every call, clearing it if it already exists, so repeated calls
        // never duplicate entries.
        if (noRetryErrorCodes == null) {
            noRetryErrorCodes = new ArrayList<>();
        } else {
            noRetryErrorCodes.clear();
        }
        // Codes in this list stop failure() from retrying automatically. In loginFail's retry they
        // trigger account clean-up or the account selection screen instead of a plain retry.
        noRetryErrorCodes.add("311002");
        noRetryErrorCodes.add("302039");
        noRetryErrorCodes.add("302018");
        noRetryErrorCodes.add("302013");
        noRetryErrorCodes.add("302014");
        noRetryErrorCodes.add("302015");
        noRetryErrorCodes.add("302016");
        noRetryErrorCodes.add("302017");
    }

    private void initVideoSdk(String domain, String model, Context context) {
        // The factory supplies HLS and multi players; the DVB method returns null. The domain or
        // the model may be null, depending on the caller.
        VideoSdk.init(context.getApplicationContext(), model, "3", "2", domain, new PlayerFactory() {
            @Override
            public Player2 createHLSPlayer() {
                return new HlsPlayer();
            }

            @Override
            public Player2 createMultiPlayer() {
                return new MultiPlayer();
            }

            @Override
            public Player2 createDvbPlayer() {
                return null;
            }
        });

        // These transport settings are applied again after each init, because startLoginFlow and
        // loginWithActiveAccount can both initialise the SDK.
        VideoSdk.setSupportHttps(2);
        VideoSdk.setCODVideo(false);
        //目前暂时没有用到多播
        VideoSdk.setSupportMulticastDrm(false);
        VideoSdk.setMode(DeviceMode.getModel());
        VideoSdk.setSupportMulticastPlayer(false);
        VideoSdk.setSupportMulticast(0);
    }

    /**
     * Picks how the user signs in. Saved accounts open SwitchAccountActivity with request code
     * 100, and onActivityResult logs in when it returns RESULT_OK. Otherwise a valid configured
     * login URL opens WebFrameActivity with action 10. Failing both, a login dialog wired to
     * `callback` is shown.
     */
    private void showLoginOrProceed(LoginDialog.LoginCallback callback) {
        List<Account> accounts = AccountStore.getAccountList(this);
        if (accounts != null && accounts.size() > 0) {
            startActivityForResult(new Intent(this, SwitchAccountActivity.class), 100);
        } else {
            //判断是否配置了登录页面
            String Url = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");

            if (!StringUtils.isEmpty(Url) && UrlUtils.checkUrlValid(Url)) {
                Intent intent = new Intent(SplashActivity.this, WebFrameActivity.class);
                intent.putExtra("action", 10);
                startActivity(intent);
            } else {
                LoginDialog dialog = DialogHelper.creatLoginDialog(this, callback, true);
                dialog.show();
            }
        }
    }

    /**
     * Used as the video's onPrepared listener, so the countdown starts only when playback can
     * begin. Integer division sets the length: a 7800 ms clip gives time = 7.
     */
    private void playAdvert(MediaPlayer mp) {
        time = (mp.getDuration() / 1000);
        mp.start();
        mHandler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * Builds the callback used by the login dialog. On failure it shows a network error dialog
     * whose retry calls this method again. On success it opens the licence page or MainActivity,
     * unless the app is exiting, and then closes the splash.
     */
    private void scheduleStart() {
        LoginDialog.LoginCallback callback = new LoginDialog.LoginCallback() {
            @Override
            public void failure(Throwable t) {
                DialogHelper.showNetErrorDialog(SplashActivity.this, t.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String errorCode) {
                        scheduleStart();
                    }

                    @Override
                    public void cancel(String errorCode) {

                    }
                });
            }

            @Override
            public void success() {
                if (!exiting) {
                     boolean showDeclare = AppPreferences.getInstance(SplashActivity.this).getBooleanSP("declare_show",true);
                    // The licence page is shown only when a licence URL is configured and the
                    // "declare_show" preference is not false.
                    if(!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL"))&&showDeclare){
                        Intent intent = new Intent(SplashActivity.this,WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);

                    }
                    finish();
                }
            }
        };
        // Waits 800 ms before showing the login options; this is a separate Handler from mHandler.
        new Handler().postDelayed(() -> showLoginOrProceed(callback), 800);
    }

    /**
     * 使用当前账号登录。
     * <p>
     * 如果不存在，使用匿名账号登录。
     */
    private void loginWithActiveAccount() {
        // Initialises the SDK again with the root domain and no model before logging in. If there
        // is no active account, it logs in as "ANONYMOUS" with a null password.
        Account activeAccount = AccountStore.getActiveAccount(this);
        initVideoSdk(AppConfig.rootDomain, null, this);
        if (activeAccount != null) {
            loginWithAccount(activeAccount.getName(), activeAccount.getPassword());
        } else {
            loginWithAccount("ANONYMOUS", null);
        }
    }

    /**
     * The reference is cleared only when the dialog is showing; a dialog that exists but is hidden
     * is kept.
     */
    public void cancelLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.cancel();
            loginDialog = null;
        }
    }

    /**
     * Called when loading the login nodes fails. It resets nodesLoaded so enterMainScreen keeps
     * waiting, and it replaces any open error dialog.
     */
    @Override
    public void failure(Throwable t) {
        nodesLoaded = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        // With no network, the original error is replaced by code "300001", so the dialog shows
        // that code instead of the original message.
        if (!NetUtil.isNetAvailable(getApplicationContext())) {
            t = new Throwable("300001");
        }
        dialog = DialogHelper.getNetErrorDialog(SplashActivity.this, t.getMessage(), new DialogHelper.DialogCallback() {
            @Override
            public void retry(String errorCode) {
                // A null code, or one not in noRetryErrorCodes, restarts the whole login flow; a
                // listed code makes the retry do nothing.
                if (errorCode == null || noRetryErrorCodes == null || !noRetryErrorCodes.contains(errorCode)) {
                    startLoginFlow();
                }
            }

            @Override
            public void cancel(String errorCode) {
                //DO Nothing
            }
        }, true);
        // Skips showing the dialog when the activity is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void initView() {
        image = findViewById(R.id.ad_pic);
        video = findViewById(R.id.ad_video);
    }

    /**
     * 读取开屏广告
     */
    public void loadAdvert() {
        // An advert of type 12 is a cached image, and type 20 is a cached video. An image with no
        // cached file, an unknown type, or no advert at all falls back to the built-in splash. An
        // advert whose animation time cannot be read uses 5 seconds.
        Advert info = AdvertManager.getInstance().getOpenAdvertInfo();
        if (info != null) {
            try {
                time = info.getAnimTime();
            } catch (Exception e) {
                time = 5;
            }
            if (info.getType() == 12) {
                File file = ImageCache.getInstance().loadLoaclCache(this, info.getImageUrl(), null);
                if (file == null) {
                    showSplashImage();
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                image.setImageBitmap(bitmap);
                video.setVisibility(View.GONE);
                // For images the countdown starts immediately; for video it waits for playAdvert.
                mHandler.sendEmptyMessage(MSG_COUNTDOWN);
            } else if (info.getType() == 20) {
                image.setVisibility(View.GONE);
                videoFile = ImageCache.getInstance().loadLoaclCache(this, info.getImageUrl(), null);
                // Playback starts from surfaceCreated. If videoFile is null, the exception from
                // getPath is caught there and the splash image is shown instead.
                video.getHolder().addCallback(this);
            } else {
                showSplashImage();
            }
        } else {
            showSplashImage();
        }
    }

    /**
     * 选择语言包
     */
    public void applyLanguage() {
        // A saved language applies only when non-empty. With language choice off, the UI is forced
        // to Chinese, falling back to English if that throws. With it on, only country-less
        // locales for English and the enabled Thai, Burmese or Chinese are matched against the
        // saved language. If none matches, the configuration is applied unchanged.
        String language = AppPreferences.getInstance(this).getStringSP("language", "");
        Configuration config = getResources().getConfiguration();
        if (!StringUtils.isEmpty(language)) {
            AppConfig.language = language;
            if (!AppConfig.languageChoose) {
                try {
                    config.locale = new Locale("zh");
                    // The SDK language is kept the same as the UI locale in each branch.
                    VideoSdk.setLanguage(config.locale.getLanguage());
                    getBaseContext().getResources().updateConfiguration(config, null);
                } catch (Exception e) {
                    config.locale = new Locale("en");
                    VideoSdk.setLanguage(config.locale.getLanguage());
                    getBaseContext().getResources().updateConfiguration(config, null);
                }
            } else {
                Locale[] tempLocale = Locale.getAvailableLocales();
                for (Locale aTempLocale : tempLocale) {
                    String local = aTempLocale.getLanguage();
                    if (StringUtils.isEmpty(aTempLocale.getCountry()) &&
                            ("en".equals(local)
                                    || (AppConfig.supportThailand && "th".equals(local))
                                    || (AppConfig.supportBurma && "my".equals(local))
                                    || (AppConfig.supportChinese && "zh".equals(local)))) {
                        if (AppConfig.language.equals(local)) {
                            config.setLocale(new Locale(local));
                            VideoSdk.setLanguage(local);
                        }
                    }
                }
                getBaseContext().getResources().updateConfiguration(config, null);
            }
        } else {
            // With nothing saved, the device language is kept only if it is an enabled th, my or
            // zh; anything else becomes English. For example, a device set to "zh" with
            // supportChinese off is switched to English.
            String language2 = Locale.getDefault().getLanguage();
            if ((!AppConfig.supportThailand || !"th".equals(language2))
                    && (!AppConfig.supportBurma || !"my".equals(language2))
                    && (!AppConfig.supportChinese || !"zh".equals(language2))) {
                config.setLocale(new Locale("en"));
                getBaseContext().getResources().updateConfiguration(config, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 comes from SwitchAccountActivity; RESULT_OK means an account was chosen and
        // is now active.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loginWithActiveAccount();
        }
        if (ActivityResultCodes.REQUEST_CODE == requestCode) {
            if (ActivityResultCodes.RESULT_CODE == resultCode) {
                // Credentials from this result are used only while a login dialog is registered
                // through setLoginDialog.
                if (loginDialog != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String jsonData = bundle.getString("result");
                        try {
                            // The payload is decrypted in 3DES ECB mode with the constant key,
                            // then parsed as JSON; "u" and "p" fill the dialog fields.
                            String result = TripleDesCodec.decodeECB("REPLACE_WITH_24_CHAR_KEY", jsonData);
                            JSONObject jsonObj = JSON.parseObject(result);
                            EditText editTextName = loginDialog.findViewById(R.id.login_username_edit);
                            EditText editTextPassword = loginDialog.findViewById(R.id.login_password_edit);
                            editTextName.setText(jsonObj.getString("u"));
                            editTextPassword.setText(jsonObj.getString("p"));
                            View btnLogin = loginDialog.findViewById(R.id.login_button);
                            // Clicking the dialog's login button submits the filled-in credentials
                            // through the dialog's own login path. Any parse or lookup error is
                            // only printed.
                            btnLogin.performClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the error dialog is up, Back closes both the dialog and the splash.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the splash is not the root of its task, it closes at once instead of running the
        // launch sequence again.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // 经过启动页后 MainActivity 不再退回启动页 (状态 -1 表示进程未经启动页)
        AppStatusHolder.getInstance().setAppStatus(2);
        // Meta-data must be read before applyLanguage, because the language rules depend on the
        // support flags it sets.
        readMetaData();
        applyLanguage();
        // The layout is inflated after the locale is applied, so it uses the chosen language's
        // resources; initView must run before loadAdvert, which uses both views.
        setContentView(R.layout.splash_layout);
        initView();
        loadAdvert();
        AppConfig.versionCode = VideoSystemHelper.getVersionCode(this);
        // A saved "login_center_onoff" overrides the manifest's "user_center" value.
        AppConfig.loginCenterOnoff = AppPreferences.getInstance(this).getBooleanSP("login_center_onoff", AppConfig.loginCenterOnoff);
        initErrorCodes();
        Account activeAccount = AccountStore.getActiveAccount(this);
        if (activeAccount != null) {
            // These stored credentials are the ones startLoginFlow passes to loginWithAccount.
            userName = activeAccount.getName();
            userPassword = activeAccount.getPassword();
        }
        AppConfig.currentNode = AppPreferences.getInstance(this).getStringSP("current_node", getString(R.string.app_name));
        // loginSuccess saves "domain" in login-centre mode, so later launches use the domain of
        // the node last logged into.
        AppConfig.rootDomain = AppPreferences.getInstance(this).getStringSP("domain", AppConfig.rootDomain);
        AppConfig.userCenterDomain = AppPreferences.getInstance(this).getStringSP("domain_user_center", AppConfig.userCenterDomain);
        Log.d(TAG, AppConfig.userCenterDomain);
        VideoSdk.setUser_center_domian(AppConfig.userCenterDomain);
        exiting = false;
        // Must come last, since it may start the login flow straight away, and that flow relies on
        // all the settings above.
        requestInstallPermission(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (mHandler != null) {
            // Dropping pending ticks stops the countdown from calling enterMainScreen after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        releasePlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back ends the process with System.exit(0), so the super call below is reached only
            // for other keys.
            exiting = true;
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1006:
                // The flow continues whatever the grant results are.
                startLoginFlow();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and frees the advert video when the screen is left. releasePlayer sets mp to null,
        // so the second call from onDestroy does nothing.
        releasePlayer();
    }

    public void loginWithAccount(String uname, String pwd) {
        loginWithCallback(uname, pwd, null);
    }

    public void loginWithCallback(String userNameStr, String userPasswordStr, final IRequest.RequestCallback callback) {
        MobileLogin request;
        if ("".equalsIgnoreCase(userNameStr)) {
            userNameStr = "";
        } else if ("".equalsIgnoreCase(userPasswordStr)) {
            userPasswordStr = "";
        }

        // The last saved token, which may be null, is sent together with the credentials.
        String token = AppPreferences.getInstance(this).getStringSP("Last_Token", null);
        request = new MobileLogin(userNameStr, userPasswordStr, token);
        LoginCallback loginCallback = new LoginCallback(this, new LoginCallback.LoginListener() {
            @Override
            public void loginSuccess(MobileLogin request) {
                // In login-centre mode it records that the first login is done and saves the node
                // domain, the node name and the user id and password under that domain. It leaves
                // the screen only if the countdown has already ended; otherwise the final tick
                // does that.
                loginSucceeded = true;
                if (AppConfig.loginCenterOnoff) {
                    AppPreferences.getInstance(SplashActivity.this).saveBooleanSP("isfirstlogin", false);
                    AppPreferences.getInstance(SplashActivity.this).saveStringSP("domain", VideoSdk.getRootDomain());
                    AppPreferences.getInstance(SplashActivity.this).saveStringSP("current_node", AppConfig.currentNode);
                    UserInfoStore.getInstance(SplashActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "user_name", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
                    UserInfoStore.getInstance(SplashActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "pass_word", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
                }
                if (time == -1) {
                    enterMainScreen();
                }
            }

            @Override
            public void loginFail(Throwable t) {
                // Any error except "311002" is treated as a successful login and goes on at once,
                // since enterMainScreen does not wait for the countdown.
                if (!"311002".equals(t.getMessage())) {
                    loginSucceeded = true;
                    enterMainScreen();
                } else {
                    loginSucceeded = false;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = DialogHelper.getNetErrorDialog(SplashActivity.this, t.getMessage(), new DialogHelper.DialogCallback() {
                        @Override
                        public void cancel(String errorCode) {
                            // "302018" also clears the active user; cancelling always closes the
                            // splash.
                            if("302018".equals(errorCode)) {
                                AccountStore.setActiveUser(SplashActivity.this, "");
                            }
                            finish();
                        }

                        @Override
                        public void retry(String errorCode) {
                            // For a listed code, when DeviceUtils.isMpt is true, the active
                            // account is removed and the login is retried with empty credentials;
                            // "311002" also clears the active user first. Other devices go back to
                            // scheduleStart to pick or enter an account. An unlisted code retries
                            // with the active account, or with nulls if there is none.
                            if (noRetryErrorCodes != null && noRetryErrorCodes.contains(errorCode)) {
                                if (DeviceUtils.isMpt(SplashActivity.this)) {
                                    Account mAccount = AccountStore.getActiveAccount(SplashActivity.this);
                                    if (mAccount != null) {
                                        AccountStore.removeAccount(SplashActivity.this, mAccount);
                                    }
                                    if ("311002".equalsIgnoreCase(errorCode)) {
                                        AccountStore.setActiveUser(SplashActivity.this, "");
                                    }
                                    SplashActivity.this.loginWithAccount("", "");
                                } else {
                                    scheduleStart();
                                }
                            } else {
                                Account mAccount = AccountStore.getActiveAccount(SplashActivity.this);
                                SplashActivity.this.loginWithAccount(mAccount != null ? mAccount.getName() : null, mAccount != null ? mAccount.getPassword() : null);
                            }
                        }
                    });
                    if ("311002".equals(t.getMessage())) {
                        // Shows the localised text for the code, or the password_changed string
                        // when no localised text exists, and lets Back close the screen.
                        String errmsg = Globalization.getInstance().obtaionCode(SplashActivity.this, t.getMessage());
                        errmsg = StringUtils.isEmpty(errmsg) ? getString(R.string.password_changed) : errmsg;
                        dialog.setMessage(errmsg);
                        dialog.setOnKeyListener(this::handleBackKey);
                    }
                    dialog.setCanceledOnTouchOutside(false);
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
            }

            private boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only when the repeat count is 0 means a held Back key dismisses the
                // dialog and finishes once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    finish();
                    return true;
                }
                return false;
            }
        });
        // The result arrives asynchronously through the listener above.
        request.request(loginCallback);
    }


    /**
     * 设置登录对话框
     *
     * @param loginDialog 目标对话框
     */
    public void setLoginDialog(LoginDialog loginDialog) {
        // Cancels any dialog still showing before storing the new one, so onActivityResult always
        // fills the most recent dialog.
        cancelLoginDialog();
        this.loginDialog = loginDialog;
    }


    /**
     * 登录节点列表加载完成
     */
    @Override
    public void success(List<LoginNode> dataList) {
        // Called when the node list loads. Like loginSuccess, it leaves the screen only if the
        // countdown has ended.
        nodesLoaded = true;
        loginNode = dataList;
        if (time == -1) {
            enterMainScreen();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player is reused if it exists, and reset puts it back to idle so that setDataSource
        // is valid again.
        if (mp == null) {
            mp = new MediaPlayer();
        }
        mp.reset();
        mp.setDisplay(holder);
        mp.setOnPreparedListener(this::playAdvert);
        try {
            mp.setDataSource(videoFile.getPath());
        } catch (Exception e) {
            Log.d(TAG, "advert mp setDatasource error");
            e.printStackTrace();
            // If the source or prepare step fails, the built-in splash is shown, and that also
            // starts the countdown with the advert's time.
            showSplashImage();
            return;
        }
        try {
            mp.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "advert mp setDatasource error");
            e.printStackTrace();
            showSplashImage();
            return;
        }
        // When playback ends the player just stops; the screen stays until the countdown and login
        // allow leaving.
        mp.setOnCompletionListener(MediaPlayer::stop);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void startLoginFlow() {
        String devModel = Build.MODEL;
        // For this one package, the SDK is set up with no domain and the device model, and the
        // login uses the active account.
        if (this.getPackageName().equals("com.iptv.mpt.mm")) {
            initVideoSdk(null, devModel, this);
            loginWithActiveAccount();
        } else if (AppConfig.loginCenterOnoff) {
            firstLogin = AppPreferences.getInstance(this).getBooleanSP("isfirstlogin", true);
            // On the first login-centre run, only the node list is loaded, from the user-centre
            // domain; enterMainScreen then opens MultiNodeActivity. Later runs log in and load the
            // nodes in parallel, and both must succeed before leaving.
            if (firstLogin) {
                Log.d(TAG, "login center first request");
                AppConfig.userCenterDomain = AppPreferences.getInstance(this).getStringSP("domain_user_center", AppConfig.userCenterDomain);
                initVideoSdk(AppConfig.userCenterDomain, devModel, this);
                LoginNodeManager.getInstance().load(this, userName);
            } else {
                Log.d(TAG, "login center not first request");
                initVideoSdk(AppConfig.rootDomain, devModel, this);
                loginWithAccount(userName, userPassword);
                LoginNodeManager.getInstance().load(this, userName);
            }
        } else {
            initVideoSdk(AppConfig.rootDomain, devModel, this);
            loginWithAccount(userName, userPassword);
        }
    }

    public void releasePlayer() {
        if (mp != null) {
            // pause and stop throw IllegalStateException when the player never started, for
            // example while it is still preparing; release still runs afterwards.
            try {
                mp.pause();
                mp.stop();
            } catch (IllegalStateException e) {
                Log.d(TAG, "advert mp not in a playable state");
            }
            mp.release();
            mp = null;
        }
    }

    public void showSplashImage() {
        // Starts the countdown with the current `time`: 5 by default, or the advert's time when an
        // advert fallback ends up here.
        video.setVisibility(View.GONE);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
        image.setImageBitmap(bitmap);
        mHandler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * Called from the last countdown tick, from loginSuccess, from loginFail and from node
     * success, and it returns early until its flags allow leaving. For example, if the countdown
     * hits -1 before login finishes, this returns, and loginSuccess later sees time == -1 and
     * calls it again. It never checks `time` itself.
     */
    public synchronized void enterMainScreen() {
        Intent intent;
        if (AppConfig.loginCenterOnoff) {
            if (firstLogin) {
                intent = new Intent(this, MultiNodeActivity.class);
                // On a first login-centre run, only the node list is required, not a completed
                // login.
                if (!nodesLoaded) {
                    return;
                }
            } else {
                if (!loginSucceeded || !nodesLoaded) {
                    return;
                }
                boolean showDeclare = AppPreferences.getInstance(this).getBooleanSP("declare_show",true);
                if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && showDeclare) {
                    Intent intent1 = new Intent(this, WebFrameActivity.class);
                    intent1.putExtra("action", 3);
                    startActivity(intent1);
                    finish();
                    return;
                }
                AppStatusHolder.getInstance().setAppStatus(2);
                intent = new Intent(this, MainActivity.class);
            }

        } else {
            if (!loginSucceeded) {
                return;
            }
            boolean showDeclare = AppPreferences.getInstance(this).getBooleanSP("declare_show",true);
            if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL"))&&showDeclare){
                Intent intent1 = new Intent(this,WebFrameActivity.class);
                intent1.putExtra("action", 3);
                startActivity(intent1);
                finish();
                return;
            }
            AppStatusHolder.getInstance().setAppStatus(2);
            intent = new Intent(this, MainActivity.class);
            // A launch URI's "id" query parameter is passed on to MainActivity as "contentID" in
            // this branch only.
            if (getIntent().getData() != null) {
                intent.putExtra("contentID", getIntent().getData().getQueryParameter("id"));
            }
        }
        startActivity(intent);
        finish();
    }


}
