/*
 * Lets the user pick a login node (region) from a list, or scan a QR code, and signs in against
 * that node's domain. LoginNodeManager loads the nodes and calls back success(), which stores them
 * and posts a message; the handler then fills the ListView and wires the item clicks. A tapped
 * node on the current root domain opens MainActivity directly; any other node switches VideoSdk's
 * root domain, keeping the old host as backup, and logs in through loginWithCredentials. A
 * successful login may persist the node, domain and credentials, then opens the licence page or
 * MainActivity and finishes. Failures show a network error dialog whose cancel restores the backup
 * domain.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.adapter.LoginNodeAdapter;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import app.dialog.AppPreferences;
import app.dialog.AppStatusHolder;
import app.dialog.DialogHelper;
import app.dialog.LoginNodeManager;
import app.dialog.UserInfoStore;

import config.AppConfig;

import app.data.ResultCodes.ActivityResultCodes;

import crypto.TripleDesCodec;

import app.dialog2.LoginDialog;

import handler.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.account.LoginCallback;

public class MultiNodeActivity extends BaseActivity implements LoginNodeManager.LoginNodeCallback {

    private ListView nodeListView;
    /**
     * Filled by success() and read by position in the click handler, so list rows and this list
     * must stay in the same order.
     */
    private List<LoginNode> loginNodes;
    private ItvLoadingView loadingView;
    /**
     * Minimum time, in ms, a successful login waits before leaving this screen; at 0 the
     * post-login delay always works out to 0.
     */
    private static final long ZERO_TIME = 0;
    private long startTime = 0;
    public String userName;
    public String userPassword;
    /**
     * Checked before leaving for the next screen; while false, every successful login navigates
     * and finishes.
     */
    private boolean loginDone = false;
    /**
     * Region name of the last tapped node, or "" after a QR login; saved as "current_node" on a
     * successful login.
     */
    private String currentNodeName = null;
    private final int MSG_NODES_LOADED = 0;
    private SafeHandler handler = null;
    private LoginDialog loginDialog;
    /**
     * Only one error dialog is tracked; each failure path dismisses the previous one before
     * replacing it, and onDestroy dismisses the last.
     */
    public AlertDialog errorDialog = null;
    /**
     * Error codes for which a retry reopens the login dialog instead of logging in again with the
     * active account; filled by initErrorCodes.
     */
    private List<String> retryErrorCodes;


    public MultiNodeActivity() {
        // The handler is built in the constructor, before onCreate, so success() can post to it as
        // soon as node loading starts.
        handler = new SafeHandler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Views are touched only here, not in success(), so the adapter, visibility and
                // click listener are set from the handler's message loop.
                if (msg.what == MSG_NODES_LOADED) {
                    nodeListView.setAdapter(new LoginNodeAdapter(MultiNodeActivity.this, MultiNodeActivity.this.loginNodes));
                    nodeListView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    nodeListView.setOnItemClickListener((parent, view, position, id) -> onNodeItemClick(parent, view, position, id));
                }
                // Returning false leaves the message unconsumed, so the Handler's own
                // handleMessage still runs after this callback.
                return false;
            }

            private void onNodeItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoginNode node = loginNodes.get(position);
                currentNodeName = node.getRegionName();
                if (StringUtils.equals(extractDomain(VideoSdk.getRootDomain()), extractDomain(node.getLoginDomainMain()))) {
                    Intent intent = new Intent(MultiNodeActivity.this, MainActivity.class);
                    AppConfig.currentNode = currentNodeName;
                    AppPreferences.getInstance(MultiNodeActivity.this).saveStringSP("current_node", AppConfig.currentNode);
                    Log.d("itvapp.multi", "new login domain：" + extractDomain(node.getLoginDomainMain()) + "old login domain： " + extractDomain(VideoSdk.getRootDomain()));
                    MultiNodeActivity.this.startActivity(intent);
                } else {
                    String pass_word;
                    String user_name;
                    // The current host is saved as backup before the root domain changes, so a
                    // cancelled error dialog can switch back to it.
                    VideoSdk.setEpgDomianTest(null);
                    VideoSdk.setBackupDomain(extractDomain(VideoSdk.getRootDomain()));
                    // Credentials are looked up per node domain; only when either the saved name
                    // or the saved password is empty does it fall back to the active account, and
                    // then to empty strings.
                    String currentUserName = readUserInfo(node.getLoginDomainMain(), "user_name", "");
                    String currentPassWord = readUserInfo(node.getLoginDomainMain(), "pass_word", "");
                    if (TextUtils.isEmpty(currentUserName) || TextUtils.isEmpty(currentPassWord)) {
                        Account account = AccountStore.getActiveAccount(MultiNodeActivity.this);
                        if (account != null) {
                            user_name = account.getName();
                            pass_word = account.getPassword();
                        } else {
                            user_name = "";
                            pass_word = "";
                        }
                        VideoSdk.setRootDomain(node.getLoginDomainMain());
                        loadingView.setVisibility(View.VISIBLE);
                        loginWithCredentials(user_name, pass_word, MultiNodeActivity.this);
                    } else {
                        VideoSdk.setRootDomain(node.getLoginDomainMain());
                        loadingView.setVisibility(View.VISIBLE);
                        loginWithCredentials(currentUserName, currentPassWord, MultiNodeActivity.this);
                    }
                }
            }
        });
        errorDialog = null;
    }

    /**
     * Repeats the login with the name and password cached in userName/userPassword, unlike
     * loginWithCredentials it does not re-add the account. Its failure retry differs too: codes in
     * retryErrorCodes reopen the login dialog, others log in again with the active account.
     */
    private void loginWithLastToken(Activity activity) {
        String lastToken = AppPreferences.getInstance(activity).getStringSP("Last_Token", null);
        MobileLogin request = new MobileLogin(userName, userPassword, lastToken);
        request.request(new LoginCallback(activity, new LoginCallback.LoginListener() {
            private void enterMain(Activity context) {
                if (!loginDone) {
                    // "declare_show" defaults to true, so the licence page opens whenever a
                    // LICENSE_URL is configured and the user has not turned it off.
                    boolean isShowLicence = AppPreferences.getInstance(context).getBooleanSP("declare_show", true);
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isShowLicence) {
                        Intent intent = new Intent(context, WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        startActivity(intent);
                    } else {
                        // Status 2 is set only on the direct route to MainActivity, not when the
                        // licence page opens first.
                        AppStatusHolder.getInstance().setAppStatus(2);
                        startActivity(new Intent(context, MainActivity.class));
                    }
                    MultiNodeActivity.this.finish();
                }
            }

            @Override
            public void loginFail(Throwable e) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                errorDialog = DialogHelper.getNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void cancel(String errorCode) {
                        // For code 302018 the active user is cleared, so later retries find no
                        // active account to log in with.
                        if ("302018".equals(errorCode)) {
                            AccountStore.setActiveUser(activity, "");
                        }
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // Restores the host saved as backup before the domain switch, undoing the
                        // change of root domain.
                        VideoSdk.setRootDomain(VideoSdk.getBackupDomain());
                    }

                    @Override
                    public void retry(String errorCode) {
                        if (retryErrorCodes.contains(errorCode)) {
                            checkLicenseAndEnter();
                        } else {
                            Account account = AccountStore.getActiveAccount(MultiNodeActivity.this);
                            if (account != null) {
                                loginWithCredentials(account.getName(), account.getPassword(), activity);
                            }
                        }
                    }
                });
                // For 311002 the dialog text is replaced with the localised message for that code,
                // or with password_changed when none exists.
                if ("311002".equals(e.getMessage())) {
                    String message = Globalization.getInstance().obtaionCode(activity, e.getMessage());
                    if (StringUtils.isEmpty(message)) {
                        message = getString(R.string.password_changed);
                    }
                    errorDialog.setMessage(message);
                }
            }

            @Override
            public void loginSuccess(MobileLogin response) {
                // Everything below is saved only when AppConfig.saveAccount is set; the
                // credentials come from ItvContext after login, keyed by the new root domain.
                if (AppConfig.saveAccount) {
                    // 保存用户
                    AppConfig.currentNode = currentNodeName;
                    AppPreferences.getInstance(activity).saveBooleanSP("isfirstlogin", false);
                    AppPreferences.getInstance(activity).saveStringSP("domain", VideoSdk.getRootDomain());
                    AppPreferences.getInstance(activity).saveStringSP("current_node", currentNodeName);
                    UserInfoStore.getInstance(MultiNodeActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "user_name", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
                    UserInfoStore.getInstance(MultiNodeActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "pass_word", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
                }
                // Worked case: passedTime of 1500 gives ZERO_TIME - 1500 = -1500, below 0, so
                // delay falls back to ZERO_TIME (0 ms); the delay is never negative.
                long passedTime = (System.currentTimeMillis() - startTime);
                long delay;
                if ((ZERO_TIME - passedTime) >= 0) {
                    delay = (ZERO_TIME - passedTime);
                } else {
                    delay = ZERO_TIME;
                }
                new Handler().postDelayed(() -> {
                    enterMain(activity);
                }, delay);
            }
        }));
    }

    /**
     * Shows the login dialog, the `true` argument is passed through to showLoginDialog; on failure
     * the error dialog's retry calls this method again, so it can repeat until the user cancels.
     */
    private void checkLicenseAndEnter() {
        showLoginDialog(new LoginDialog.LoginCallback() {
            @Override
            public void failure(Throwable e) {
                DialogHelper.showNetErrorDialog(MultiNodeActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String errorCode) {
                        checkLicenseAndEnter();
                    }

                    @Override
                    public void cancel(String errorCode) {
                    }
                });
            }

            @Override
            public void success() {
                if (!loginDone) {
                    boolean isShowLicence = AppPreferences.getInstance(MultiNodeActivity.this).getBooleanSP("declare_show", true);
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isShowLicence) {
                        Intent intent = new Intent(MultiNodeActivity.this, WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        startActivity(intent);
                    } else {
                        // Unlike enterMain, this route does not set the app status before opening
                        // MainActivity.
                        startActivity(new Intent(MultiNodeActivity.this, MainActivity.class));
                    }
                    MultiNodeActivity.this.finish();
                }
            }
        }, true);
    }

    /**
     * Parses the part before the first dot and returns true only when it is above 301: "302.1"
     * gives true, "301.9" gives false. A version with no dot makes substring throw, which is
     * caught and yields false.
     */
    private boolean isStbVersionSupported(String version) {
        int firstDotPos = version.indexOf(".");
        Log.d("itvapp", "Recevied STB version " + version);
        int supportedVersion = 301;
        try {
            int versionMajor = Integer.parseInt(version.substring(0, firstDotPos));
            if (versionMajor > supportedVersion) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void initView() {
        nodeListView = findViewById(R.id.multinode_lv);
        ImageView multiNodeBackImg = findViewById(R.id.multi_node_back_img);
        loadingView = findViewById(R.id.nodeloadingView);
        LinearLayout scanButton = findViewById(R.id.saoyisao);
        scanButton.setOnClickListener(view -> onScanClick(view));
        multiNodeBackImg.setOnClickListener(v -> onBackClick(v));

    }

    // Host part of the address, or the address itself when no host matches
    private String extractDomain(String domain) {
        if (domain == null || domain.trim().equals("")) {
            return null;
        }
        Pattern pattern = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher matcher = pattern.matcher(domain);
        String domainTmp = matcher.find() ? matcher.group() : "";
        if ("".equals(domainTmp) || domainTmp.length() == 0) {
            domainTmp = domain;
        }
        return domainTmp;
    }

    private String readUserInfo(String domain, String userinfo, String defaultValue) {
        // Credentials are stored per domain, so the same key reads a different value for each
        // node.
        return UserInfoStore.getInstance(this).getSharedPreferences(domain).getString(userinfo, defaultValue);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onScanClick(View view) {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, ActivityResultCodes.REQUEST_CODE);
    }

    /**
     * Clears before adding, so a second call does not duplicate entries; contains() is used for
     * lookup, so order does not matter.
     */
    private void initErrorCodes() {
        if (retryErrorCodes == null) {
            retryErrorCodes = new ArrayList<>();
        } else {
            retryErrorCodes.clear();
        }
        retryErrorCodes.add("311002");
        String errCode = "302039";
        retryErrorCodes.add(errCode);
        errCode = "302018";
        retryErrorCodes.add(errCode);
        errCode = "302013";
        retryErrorCodes.add(errCode);
        errCode = "302014";
        retryErrorCodes.add(errCode);
        errCode = "302015";
        retryErrorCodes.add(errCode);
        errCode = "302016";
        retryErrorCodes.add(errCode);
        errCode = "302017";
        retryErrorCodes.add(errCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when BaseActivity's onCreate
        // runs.
        loginEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_node_login);
        initErrorCodes();
        // Node loading starts before the views are looked up; the list is filled later, in the
        // handler message after success().
        LoginNodeManager.getInstance().load(this, userName);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    /**
     * Registers the given account as active before the request is sent, so the retry paths that
     * read the active account reuse these credentials even when this login fails.
     */
    public void loginWithCredentials(String username, String password, Activity activity) {
        // 重试 (loginWithLastToken) 使用同一组账号密码
        userName = username;
        userPassword = password;
        // USER_TYPE falls back to 0 when ItvContext has no such parameter.
        int userType = ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0);
        AccountStore.addAccountAndActive(MultiNodeActivity.this, new Account(username, password, "", "", userType));
        String lastToken = AppPreferences.getInstance(activity).getStringSP("Last_Token", null);
        MobileLogin request = new MobileLogin(username, password, lastToken);
        request.request(new LoginCallback(MultiNodeActivity.this, new LoginCallback.LoginListener() {
            private void enterMain(Activity context) {
                if (!loginDone) {
                    boolean isShowLicence = AppPreferences.getInstance(context).getBooleanSP("declare_show", true);
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isShowLicence) {
                        Intent intent = new Intent(context, WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        startActivity(intent);
                    } else {
                        AppStatusHolder.getInstance().setAppStatus(2);
                        startActivity(new Intent(context, MainActivity.class));
                    }
                    // Same routing as checkLicenseAndEnter's success, but with the app status set
                    // on the direct route; finish() keeps this screen off the back stack.
                    finish();
                }
            }

            @Override
            public void loginFail(Throwable e) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                errorDialog = DialogHelper.getNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void cancel(String errorCode) {
                        if ("302018".equals(errorCode)) {
                            AccountStore.setActiveUser(activity, "");
                        }
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        VideoSdk.setRootDomain(VideoSdk.getBackupDomain());
                    }

                    @Override
                    public void retry(String errorCode) {
                        // Retry shows the loading view again, since loginFail hid it, then repeats
                        // the login with the cached credentials.
                        loadingView.setVisibility(View.VISIBLE);
                        loginWithLastToken(activity);
                    }
                });
                if ("311002".equals(e.getMessage())) {
                    String message = Globalization.getInstance().obtaionCode(activity, e.getMessage());
                    if (StringUtils.isEmpty(message)) {
                        message = getString(R.string.password_changed);
                    }
                    errorDialog.setMessage(message);
                }
            }

            @Override
            public void loginSuccess(MobileLogin response) {
                if (AppConfig.saveAccount) {
                    AppConfig.currentNode = currentNodeName;
                    AppPreferences.getInstance(activity).saveBooleanSP("isfirstlogin", false);
                    AppPreferences.getInstance(activity).saveStringSP("domain", VideoSdk.getRootDomain());
                    AppPreferences.getInstance(activity).saveStringSP("current_node", currentNodeName);
                    UserInfoStore.getInstance(MultiNodeActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "user_name", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
                    UserInfoStore.getInstance(MultiNodeActivity.this).saveUserInformation(VideoSdk.getRootDomain(), "pass_word", (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
                    // 保存用户
                }
                long passedTime = (System.currentTimeMillis() - startTime);
                long delay;
                if ((ZERO_TIME - passedTime) >= 0) {
                    delay = (ZERO_TIME - passedTime);
                } else {
                    delay = ZERO_TIME;
                }
                // The delay is measured from startTime; with delay 0 enterMain still runs on a
                // later message, not inside this callback.
                new Handler().postDelayed(() -> {
                    enterMain(activity);
                }, delay);
            }
        }));
    }

    @Override
    public void setLoginDialog(LoginDialog loginDialog) {
        // Any earlier dialog is cancelled first, so only one login dialog is kept.
        cancelLoginDialog();
        this.loginDialog = loginDialog;
    }

    @Override
    public void cancelLoginDialog() {
        try {
            // The reference is cleared only when the dialog was showing; a hidden dialog stays
            // referenced. Exceptions from cancel are ignored.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.cancel();
                loginDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void failure(Throwable e) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        // When no network is connected, the error is replaced by code 300001, so the dialog
        // reports the lost connection rather than the original message.
        if (!isNetworkConnected(getApplicationContext())) {
            e = new Throwable("300001");
        }
        // Unlike the login callbacks, this dialog is shown right away with show() below; its
        // cancel only clears the user for 302018 and does not restore the backup domain.
        errorDialog = DialogHelper.getNetErrorDialog(this, e.getMessage(), new DialogHelper.DialogCallback() {
            @Override
            public void cancel(String errorCode) {
                if ("302018".equals(errorCode)) {
                    AccountStore.setActiveUser(MultiNodeActivity.this, "");
                }
            }

            @Override
            public void retry(String errorCode) {
                if (retryErrorCodes.contains(errorCode)) {
                    checkLicenseAndEnter();
                } else {
                    // With no active account, for example after a 302018 cancel, retry does
                    // nothing.
                    Account account = AccountStore.getActiveAccount(MultiNodeActivity.this);
                    if (account != null) {
                        loginWithCredentials(account.getName(), account.getPassword(), MultiNodeActivity.this);
                    }
                }
            }
        }, true);
        if ("311002".equals(e.getMessage())) {
            String message = Globalization.getInstance().obtaionCode(this, e.getMessage());
            if (StringUtils.isEmpty(message)) {
                message = getString(R.string.password_changed);
            }
            errorDialog.setMessage(message);
        }
        errorDialog.show();
    }

    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which is reported as
            // not connected; a null context also gives false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    @Override
    public void success(List<LoginNode> loginNodes) {
        // Replaces the list wholesale; the handler rebuilds the adapter from it, so a second load
        // refreshes the rows.
        this.loginNodes = loginNodes;
        handler.sendEmptyMessage(MSG_NODES_LOADED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan result with the expected request and result code is handled; data must then
        // carry extras holding "result".
        if (requestCode == ActivityResultCodes.REQUEST_CODE && resultCode == ActivityResultCodes.RESULT_CODE) {
            String result = data.getExtras().getString("result");
            try {
                String key = "PLACEHOLDER_3DES_KEY_24B";
                // The scanned text is 3DES-ECB decoded with the fixed key and parsed with
                // fastjson; "d" is the new root domain, "u" and "p" the credentials.
                String resultStr = TripleDesCodec.decodeECB(key, result);
                JSONObject obj = JSON.parseObject(resultStr);
                VideoSdk.setEpgDomianTest(null);
                // As with a tapped node, the old host is saved as backup before the root domain is
                // switched.
                VideoSdk.setBackupDomain(extractDomain(VideoSdk.getRootDomain()));
                VideoSdk.setRootDomain(obj.getString("d"));
                // A scanned login belongs to no listed node, so the node name is stored as "".
                currentNodeName = "";
                AppPreferences.getInstance(this).saveStringSP("current_node", currentNodeName);
                loginWithCredentials(obj.getString("u"), obj.getString("p"), this);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.scan_qr_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
