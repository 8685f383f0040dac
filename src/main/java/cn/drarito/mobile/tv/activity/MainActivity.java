/*
 * Hosts the app's main screen: a bottom radio-group navigation bar whose selection swaps a fresh
 * fragment into the content area, with tabs hidden or shown from server parameters and login
 * state. Connectivity changes arrive through onChange, which toggles quality reporting,
 * re-requests the network area on one device type, and restarts device discovery and the DLNA
 * service. Login requests and network-area results arrive as app broadcasts handled by
 * onLoginReceiver. The field currentFragment is shared by tab switching, back-key handling and
 * post-login reloads, and lastUserName lets onResume detect an account change made elsewhere and
 * log in again.
 */
package cn.drarito.mobile.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.drarito.dlna.manager.DLNAManager;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioDetailRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.ChannelFragment;
import cn.drarito.mobile.tv.fragment.HomeFragment;
import cn.drarito.mobile.tv.fragment.LibraryFragment;
import cn.drarito.mobile.tv.fragment.MainFragment;
import cn.drarito.mobile.tv.fragment.MyTvFragment;
import cn.drarito.mobile.tv.fragment.VODFragment;
import cn.drarito.mobile.tv.fragment.WebFragment;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.net.NetWorkStateReceiver;
import cn.drarito.mobile.tv.service.MptRegisterService;
import cn.drarito.mobile.tv.service.PushService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import config.AppConfig;
import config.DeviceUtils;

import app.account.LoginCallback;

import app.report.DownloadRecord;
import app.report.ReportSubmitter;

import app.dialog.AdvertManager;
import app.dialog.AppPreferences;
import app.dialog.AppStatusHolder;
import app.dialog.DialogHelper;
import app.dialog.OfflineTaskManager;
import app.dialog.SmartManager;

import app.dialog2.LoginDialog;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Acts as the navigation bar's checked-change listener and as the network receiver's state
 * listener, so tab switches and connectivity changes both arrive here.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, NetWorkStateReceiver.StateListener {
    public static final String logTag = "itvapp";

    /**
     * Holds the fragment most recently placed in R.id.content; it is replaced on every tab change
     * and home tap and is read by back handling and post-login reloads.
     */
    private MainFragment currentFragment;
    private RadioGroup navigationBar;
    private RadioButton communityButton;
    /**
     * Set from outside through setSecretKeyEnable; the next tap on the home or my tab consumes it
     * and opens a dialog instead of the normal action, and switching to the channel, VOD, library
     * or community tab clears it.
     */
    private boolean secretKeyEnable = false;

    private FrameLayout h5_FrameLayout;
    /**
     * Keeps checkUpgrade to at most one run per activity instance, on the first resume where the
     * upgrade domain is set.
     */
    private boolean upgradeChecked = false;

    /**
     * Handles the three app actions registered in registerReceivers: a login request carrying user
     * and password extras, and the network-area success and failure broadcasts sent from onChange.
     */
    private BroadcastReceiver onLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.drarito.action.LOGIN".equals(intent.getAction())) {
                String username = intent.getStringExtra("cn.drarito.api.config.auth.USER_ID");
                String pwd = intent.getStringExtra("cn.drarito.api.config.auth.USER_PWD");
                // This listener runs after performLogin's own success step has refreshed
                // lastUserName and the tabs; its addition is reloading the current fragment.
                performLogin(
                        username, pwd, new LoginCallback.LoginListener() {
                            @Override
                            public void loginFail(Throwable e) {
                                String failMsg = e.getMessage();
                                String message = getString(R.string.login_faild);
                                if (!StringUtils.isEmpty(failMsg)) {
                                    // For example, a failure message "timeout" gives the
                                    // login-failed text followed by "(timeout)"; an empty or null
                                    // message leaves only the resource text.
                                    message += "(" + failMsg + ")";
                                }
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void loginSuccess(MobileLogin request) {
                                lastUserName = AccountStore.getActiveUserName(context);
                                if (lastUserName == null) lastUserName = "";
                                checkSmartUser();
                                if (currentFragment != null)
                                    currentFragment.onLoad();
                            }
                        });
            } else if ("cn.drarito.action.NetArea.SUCCESS".equals(intent.getAction())) {
                // Success reports the active download task and resumes active offline tasks;
                // failure pauses them.
                DownloadRecord task = OfflineTaskManager.getManager(MainActivity.this).getActiveTask();
                ReportSubmitter.netArea(task);
                OfflineTaskManager.getManager(MainActivity.this).resumeActiveTasks(MainActivity.this);
            } else if ("cn.drarito.action.NetArea.FAILURE".equals(intent.getAction())) {
                OfflineTaskManager.getManager(MainActivity.this).pauseActiveTasks(MainActivity.this);
            }
        }
    };
    /**
     * The activity itself, captured at construction for use inside callbacks where this would
     * refer to the anonymous class.
     */
    private Context appContext = this;

    /**
     * Reads the "contentID" extra and, when it is present, fetches that program's details and
     * opens its detail screen; a failed request or null info opens nothing.
     */
    private void openDetailFromIntent() {
        String programCode = getIntent().getStringExtra("contentID");
        if (!StringUtils.isEmpty(programCode)) {
            new VedioDetailRetrofitRequest(null, programCode).request(new IRequest.RequestCallback() {
                @Override
                public void success(IRequest request) {
                    VedioBaseInfo info = ((VedioDetailRetrofitRequest) request).getInfo();
                    if (info != null) {
                        VedioType vedioType = info.getType();
                        Intent intent = new Intent();
                        // Only the live type goes to the channel detail screen; every other type
                        // opens the VOD detail screen.
                        if (vedioType.TYPE == VedioType.LIVE.TYPE) {
                            intent.setClass(MainActivity.this, ChannelDetailActivity.class);
                            intent.putExtra("channelInfo", info);
                        } else {
                            intent.setClass(MainActivity.this, VODDetailActivity.class);
                            intent.putExtra("vodInfo", info);
                        }
                        startActivity(intent);
                    }
                }

                @Override
                public void failure(IRequest request, Throwable t) {
                }
            });
        }
    }

    /**
     * Uses the native home fragment when the HOME_URL parameter is empty, otherwise a web
     * fragment; each call creates a new instance and replaces the content, so tapping home again
     * reloads it.
     */
    private void showHomeFragment() {
        String homeUrl = ItvContext.getParm("cn.drarito.api.config.param.HOME_URL");
        if (StringUtils.isEmpty(homeUrl)) {
            currentFragment = (MainFragment) Fragment.instantiate(this, HomeFragment.class.getName(), null);
        } else {
            currentFragment = (MainFragment) Fragment.instantiate(this, WebFragment.class.getName(), null);
            Bundle b = new Bundle();
            // The action value tells WebFragment which page to show; home uses 1003, while
            // onCheckedChanged passes 1001 for community and 1002 for about.
            b.putInt("action", 1003);
            b.putString("title", getString(R.string.main_tab_home));
            currentFragment.setArguments(b);
        }
        FragmentTransaction ftTransaction = getSupportFragmentManager().beginTransaction();
        ftTransaction.replace(R.id.content, currentFragment);
        ftTransaction.commit();
    }

    /**
     * Binds the views and selects the starting tab; the listener is registered before the check so
     * that selection goes through onCheckedChanged and loads the first fragment.
     */
    private void initViews(Intent intent) {
        navigationBar = findViewById(R.id.navigation_bar);
        h5_FrameLayout = findViewById(R.id.h5_frameLayout);
        navigationBar.setOnCheckedChangeListener(this);
        AppPreferences.getInstance(this).initPreferences();
        if (intent != null) {
            // The "ID" extra picks the starting tab, falling back to home; for example, an intent
            // whose ID is R.id.radio_vod opens on the VOD tab.
            int id=intent.getIntExtra("ID", R.id.radio_home);
            navigationBar.check(id);
        }else navigationBar.check(R.id.radio_home);
        // Click listeners also fire when the tab that is already checked is tapped again, which
        // onCheckedChanged does not see; this is where the secret key flag is consumed.
        findViewById(R.id.radio_myitv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secretKeyEnable) {
                    showLoginDialog();
                    secretKeyEnable = false;
                }
            }
        });
        findViewById(R.id.radio_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (secretKeyEnable) {
                    DialogHelper.getBackDoorDialog(MainActivity.this).show();
                    secretKeyEnable = false;
                } else
                    showHomeFragment();
            }
        });
    }


    /**
     * Sends a mobile login with the token saved under "Last_Token" and wraps the outcome in
     * LoginCallback. On success it first refreshes lastUserName (null becomes "") and the tab
     * visibility, then forwards to extraListener; on failure it only forwards. extraListener may
     * be null.
     */
    private void performLogin(String userName, String pwd, final LoginCallback.LoginListener extraListener) {
        Logger.d("itvapp", "login " + userName);
        String lastToken = AppPreferences.getInstance(MainActivity.this).getStringSP("Last_Token", null);
        new MobileLogin(userName, pwd, lastToken).request(new LoginCallback(MainActivity.this, new LoginCallback.LoginListener() {
            @Override
            public void loginFail(Throwable e) {
                if (null != extraListener) {
                    extraListener.loginFail(e);
                }
            }

            @Override
            public void loginSuccess(MobileLogin request) {
                // This logs the previous user name, since the field is read before it is updated
                // below.
                Logger.d("itvapp", "loginSuccess " + lastUserName);
                lastUserName = AccountStore.getActiveUserName(appContext);
                if (lastUserName == null) lastUserName = "";
                checkSmartUser();
                if (null != extraListener) {
                    extraListener.loginSuccess(request);
                }
            }
        }));
    }

    private NetWorkStateReceiver networkStateReceiver = null;

    /**
     * Connectivity changes reach onChange through setMyListener; the three app actions go to
     * onLoginReceiver. onDestroy unregisters both receivers.
     */
    private void registerReceivers() {
        networkStateReceiver = new NetWorkStateReceiver();
        networkStateReceiver.setMyListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
        IntentFilter actions = new IntentFilter();
        actions.addAction("cn.drarito.action.LOGIN");
        actions.addAction("cn.drarito.action.NetArea.SUCCESS");
        actions.addAction("cn.drarito.action.NetArea.FAILURE");
        registerAppReceiver(onLoginReceiver, actions);
    }

    private void showLoginDialog() {
        DialogHelper.creatLoginDialog(this, new LoginDialogCallback(), true).show();
    }

    /**
     * A failed dialog login shows a network error dialog whose retry reopens the login dialog and
     * whose cancel does nothing; success reloads the current fragment.
     */
    private class LoginDialogCallback implements LoginDialog.LoginCallback {
        @Override
        public void failure(Throwable t) {
            DialogHelper.showNetErrorDialog(MainActivity.this, t.getMessage(), new DialogHelper.DialogCallback() {
                @Override
                public void retry(String url) {
                    showLoginDialog();
                }

                @Override
                public void cancel(String url) {
                }
            });
        }

        @Override
        public void success() {
            currentFragment.onLoad();
        }
    }

    /**
     * Logs in with the stored active account; with no account, an empty name and password are
     * still sent through performLogin.
     */
    public void autoLogin(final LoginCallback.LoginListener extraListener) {
        Account acc = AccountStore.getActiveAccount(this);
        String userName = "";
        String pwd = "";
        if (acc != null) {
            userName = acc.getName();
            pwd = acc.getPassword();
        }
        performLogin(userName, pwd, extraListener);
    }

    /**
     * Recomputes which tabs are visible, and whenever the checked tab becomes hidden it moves the
     * selection to home so the content does not stay on a hidden tab. The VOD rule applies only
     * when an AAA domain is set: an empty ROOT_VOD_ID or "-1" hides the tab.
     */
    public void checkSmartUser() {
        if (!StringUtils.isEmpty(ItvContext.getAAADomain())) {
            String vodRootId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
            if (StringUtils.isEmpty(vodRootId) || vodRootId.equals("-1")) {
                findViewById(R.id.radio_vod).setVisibility(View.GONE);
                if (navigationBar.getCheckedRadioButtonId() == R.id.radio_vod) {
                    navigationBar.check(R.id.radio_home);
                }
            } else {
                findViewById(R.id.radio_vod).setVisibility(View.VISIBLE);
            }
        }
        communityButton = findViewById(R.id.radio_community);
        // Mpt devices always show the library tab and hide community when a SELF domain is set.
        // Other devices show community only with a community domain, a logged-in user and
        // AppConfig.communityDisplay.
        if (DeviceUtils.isMpt(this)) {
            if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.SELF"))) {
                communityButton.setVisibility(View.GONE);
            }
            findViewById(R.id.radio_library).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.radio_library).setVisibility(View.GONE);
            if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY")) && ItvContext.isLogin() && AppConfig.communityDisplay) {
                communityButton.setVisibility(View.VISIBLE);
            } else {
                communityButton.setVisibility(View.GONE);
                if (navigationBar.getCheckedRadioButtonId() == R.id.radio_community) {
                    navigationBar.check(R.id.radio_home);
                }
            }
        }
    }

    public Fragment getFragment() {
        return currentFragment;
    }

    public FrameLayout getH5_FrameLayout() {
        return h5_FrameLayout;
    }

    /**
     * Type 0 is treated as no connection: reporting stops on 0 and starts on any other value.
     */
    @Override
    public void onChange(int preType, int type) {

        Logger.d(logTag, "net onChange" + preType + "," + type);
        if (type == 0) {
            ReportSubmitter.stopReport();
        } else {
            ReportSubmitter.startReport(MainActivity.this);
        }
        // Runs only on Mpt devices when the connection changes to a different non-zero type; it
        // clears cached play URLs, shows the configured tip and re-requests the network area.
        if (DeviceUtils.isMpt(MainActivity.this) && type != 0 && type != preType) {
            PlayUrl.forceClear();
            String str = ItvContext.getParm("cn.drarito.api.config.parm.NETWORD_CHANGE_TIPS");
            if (!StringUtils.isEmpty(str)) {
                // The tip parameter is a JSON object keyed by language code; with the language
                // "en", the "en" field is shown. A missing key gives an empty string and no toast,
                // and a preType of -1 also suppresses it.
                String language = AppPreferences.getInstance(this).getStringSP("language", "en");
                JSONObject json = JSON.parseObject(str);
                str = json.getString(language);
                if (!StringUtils.isEmpty(str) && preType != -1) {
                    Toast.makeText(appContext, str, Toast.LENGTH_LONG).show();
                }
            }

            NetAreaRetrofitRequest.setNeedRequest(true);
            new NetAreaRetrofitRequest().request(new IRequest.AbsCallback() {
                @Override
                public void failure(IRequest pRequest, Throwable t) {
                    // These broadcasts are the NetArea actions that onLoginReceiver handles,
                    // pausing offline tasks on failure and resuming them on success; RESTART_PLAY
                    // is sent only on success.
                    sendBroadcast(new Intent("cn.drarito.action.NetArea.FAILURE"));
                    super.failure(pRequest, t);
                }

                @Override
                public void success(IRequest pRequest) {
                    super.success(pRequest);
                    // Order matters here. PlayQualityReport gets the previous VideoSdk.netAreaType
                    // before that field is overwritten with the new net area type.
                    PlayQualityReport.getInstance().setStopReportNat(VideoSdk.netAreaType);
                    VideoSdk.netAreaType=((NetAreaRetrofitRequest)pRequest).getNetAreaType();

                    sendBroadcast(new Intent("cn.drarito.action.NetArea.SUCCESS"));
                    sendBroadcast(new Intent("cn.drarito.RESTART_PLAY"));
                    Logger.d(logTag, "net change send cn.drarito.RESTART_PLAY");
                }
            });
        }

        if (type != 0) { // 有网络启动设备搜索
            String text = System.currentTimeMillis() / 1000 + "home start to broadcast service";
            Log.d("itvapp.remote", text + "SmartManager.getInstance().startSearch()");

            // Stopping first restarts any search that is already running instead of starting a
            // second one.
            SmartManager.getInstance().stopSearch();
            SmartManager.getInstance().startSearch(appContext);
            // The local and remote device lists are emptied and the service reference is dropped
            // before initConnection, so the DLNA connection is rebuilt for the new network.
            DLNAManager dlna = ((Application) getApplication()).getDlnaManager();
            if (null != dlna) {
                if (null != dlna.getmUpnpService()) {
                    dlna.getmUpnpService().getRegistry().removeAllLocalDevices();
                    dlna.getmUpnpService().getRegistry().removeAllRemoteDevices();
                    dlna.setUpnpService(null);
                }

                dlna.initConnection();
            }

        } else {
            Log.d("itvapp.smart", "smartService stop");
            SmartManager.getInstance().stopSearch();
            DLNAManager dlna = ((Application) getApplication()).getDlnaManager();
            if (null != dlna) {
                // On losing the network, the control point's registry is also shut down, along
                // with the same cleanup as the connected branch minus the reconnect.
                dlna.getControlPoint().getRegistry().shutdown();
                if (null != dlna.getmUpnpService()) {
                    dlna.getmUpnpService().getRegistry().removeAllLocalDevices();
                    dlna.getmUpnpService().getRegistry().removeAllRemoteDevices();
                    dlna.setUpnpService(null);
                }
            }
        }
    }


    /**
     * Home hands off to showHomeFragment and returns early; each other tab gets a new fragment
     * instance. Selecting the my tab leaves secretKeyEnable set so its click listener can consume
     * it.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_home) {
            showHomeFragment();
            return;
        }
        if (checkedId == R.id.radio_channel) {
            secretKeyEnable = false;
            currentFragment = (MainFragment) Fragment.instantiate(this, ChannelFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_vod) {
            secretKeyEnable = false;
            currentFragment = (MainFragment) Fragment.instantiate(this, VODFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_library) {
            secretKeyEnable = false;
            currentFragment = (MainFragment) Fragment.instantiate(this, LibraryFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_myitv) {
            currentFragment = (MainFragment) Fragment.instantiate(this, MyTvFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_community) {
            secretKeyEnable = false;
            currentFragment = (MainFragment) Fragment.instantiate(this, WebFragment.class.getName(), null);
            Bundle b = new Bundle();
            // The community button can carry the about title; when its text matches that title,
            // ignoring case, the web page opens as about (1002), otherwise as community (1001).
            if (getString(R.string.title_about).equalsIgnoreCase(communityButton.getText().toString())) {
                b.putInt("action", 1002);
                b.putString("title", getString(R.string.title_about));
            } else {
                b.putInt("action", 1001);
                b.putString("title", getString(R.string.title_community));
            }
            currentFragment.setArguments(b);
        }

        FragmentTransaction ftTransaction = getSupportFragmentManager().beginTransaction();
        ftTransaction.replace(R.id.content, currentFragment);
        ftTransaction.commit();
    }

    /**
     * When the app status is -1, the activity restarts the splash screen with CLEAR_TOP and
     * finishes without setting up anything. Otherwise lastUserName is recorded before onResume
     * compares it, and the views are built before the receivers that update them are registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppStatusHolder.getInstance().getAppStatus() == -1) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // If this returns null, onResume skips the account comparison until a login sets the
            // field to a string.
            lastUserName = AccountStore.getActiveUserName(this);
            setContentView(R.layout.activity_main);
            initViews(getIntent());
            openDetailFromIntent();
            registerReceivers();
            if (DeviceUtils.isMpt(this)) {
                Intent mRegisterIntent = new Intent(this, MptRegisterService.class);
                startService(mRegisterIntent);
            }
            AdvertManager.getInstance().load();
            ReportSubmitter.startReport(MainActivity.this);
        }
    }

    /**
     * Both receivers are unregistered only when networkStateReceiver was set, which happens only
     * in registerReceivers, so an instance redirected to splash skips this.
     */
    @Override
    public void onDestroy() {
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
            unregisterReceiver(onLoginReceiver);
            onLoginReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * VOD and web fragments may consume back through goBack; otherwise two presses within 2000 ms
     * exit. For example, a press at 10000 ms shows the toast, a press at 11500 ms (difference
     * 1500) exits, and one at 12500 ms (difference 2500) would show the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(logTag,this.currentFragment.getClass().getName());
            boolean isHandled=true;
            if (! this.currentFragment.getClass().getName().equals(VODFragment.class.getName()) ) {
                if (this.currentFragment instanceof WebFragment){
                    isHandled=((WebFragment)this.currentFragment).goBack();
                }else isHandled=false;
            } else isHandled=((VODFragment) this.currentFragment).goBack();

            if (isHandled) {
                return true;
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), getString(R.string.exit_txt), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Exit order: report the active download, stop the device search, save
                    // preferences, stop push and the register service, stop reporting, then
                    // finish, after which System.exit(0) ends the whole process.
                    DownloadRecord task = OfflineTaskManager.getManager(this).getActiveTask();
                    if (task != null)
                        ReportSubmitter.report(this, task, PlayQualityReport.ActionType.downloadExit);

                    SmartManager.getInstance().stopSearch();
                    AppPreferences.getInstance(this).savePreferences();
                    Log.d(logTag, "Home exit，cancel mqtt register");
                    PushService.actionStop(this);
                    Intent mRegisterIntent = new Intent(this, MptRegisterService.class);
                    this.stopService(mRegisterIntent);
                    ReportSubmitter.stopReport();
                    this.finish();
                    System.exit(0);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reapplies the language, rebuilds the layout and reselects the tab from the new intent's ID
     * extra; the detail lookup and receiver registration are not repeated here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyLanguage();
        setContentView(R.layout.activity_main);
        initViews(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // lastUserName holds the user name recorded at creation or at the last login. A
        // different active user means the account changed elsewhere, so log in again with the
        // stored account.
        if (lastUserName != null) {
            if (!lastUserName.equalsIgnoreCase(AccountStore.getActiveUserName(this))) {
                // True when either name is empty, meaning a plain login or logout, which gets no
                // account-changed toast; only a switch from one non-empty name to another shows
                // it.
                boolean loginOrLogout = StringUtils.isEmpty(AccountStore.getActiveUserName(this)) || StringUtils.isEmpty(lastUserName);
                autoLogin(new LoginCallback.LoginListener() {
                    @Override
                    public void loginFail(Throwable e) {
                        // Only a failure whose message is exactly "311002" is handled, with a
                        // toast, logging off the active account and showLoginOrNavigate; any other
                        // failure shows nothing.
                        if ("311002".equals(e.getMessage())) {
                            Toast.makeText(appContext, R.string.password_changed, Toast.LENGTH_LONG).show();
                            AccountStore.logoffActiveAccount(appContext);
                            showLoginOrNavigate(null, true, false);
                        }
                    }

                    @Override
                    public void loginSuccess(MobileLogin request) {
                        if (null != currentFragment) {
                            currentFragment.onLoad();
                        }
                        if (!loginOrLogout) {
                            Toast.makeText(appContext, R.string.account_had_change_tips, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        if (!upgradeChecked && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE"))) {
            upgradeChecked = true;
            checkUpgrade();
        }
        checkSmartUser();
        applyLanguage();

        // If the native home is showing but a HOME_URL is now set, home is rebuilt as the web
        // fragment.
        if (currentFragment instanceof HomeFragment) {
            String homeUrl = ItvContext.getParm("cn.drarito.api.config.param.HOME_URL");
            if (!StringUtils.isEmpty(homeUrl)) {
                showHomeFragment();
            }
        }
    }

    /**
     * Arms the secret key flag that the next home or my tab tap consumes in initViews' click
     * listeners.
     */
    public void setSecretKeyEnable(boolean secretKeyEnable) {
        this.secretKeyEnable = secretKeyEnable;
    }

    private void checkUpgrade() {
        // the update engine's timed check (UpdateService through UpdateReceiver)
        new app.dialog.UpdateManager(this).updateInLib("cn.drarito.intent.action.BOOTCOMPLETED");
    }
}
