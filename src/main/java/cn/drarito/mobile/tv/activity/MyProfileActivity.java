/*
 * Shows the signed-in user's profile and lets them log off. On create, initView binds the two
 * clickable views and calls loadUserInfo, which shows the loading overlay while a UserInfoRequest
 * runs and fills the text fields on success. A failure whose message contains "2012" goes to
 * checkSession, which opens the login dialog; once login succeeds it loads the profile again and
 * starts PushService, while other failures only show a network-error toast. Logging off sends a
 * MobileLogin built from the saved Last_Token and, on success, disconnects SmartManager, clears
 * the stored credentials, closes the screen and stores the current token. The loadingLayout
 * overlay is shared by all these paths and hidden as each one ends.
 */
package cn.drarito.mobile.tv.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserInfoRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.utils.PushType;

import app.account.LogoutCallback;

import app.dialog.AppPreferences;
import app.dialog.ChannelSwitcher;
import app.dialog.DialogHelper;
import app.dialog.SmartManager;

import app.dialog2.LoginDialog;

public class MyProfileActivity extends BaseActivity {
    /**
     * Loading overlay, shown while a profile or logoff request is running and hidden on each
     * success or failure path; it is assigned in initView, so loadUserInfo and logout must not run
     * before it.
     */
    private RelativeLayout loadingLayout;

    private void initView() {
        loadingLayout = findViewById(R.id.my_profile_logoff_loading);
        findViewById(R.id.my_profile_logoff).setOnClickListener(clickListener);
        findViewById(R.id.my_profile_back_img).setOnClickListener(clickListener);
        loadUserInfo();
    }

    /**
     * Called from initView and again through retryLoadUserInfo after a successful re-login, so
     * each call shows the overlay afresh before the request starts.
     */
    private void loadUserInfo() {
        loadingLayout.setVisibility(View.VISIBLE);
        UserInfoRequest request = new UserInfoRequest(this);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable e) {
                Log.d("itvapp", "MyProfileActivity getUserInfo error - " + e.getMessage());
                // The null check comes before the substring test; a message containing "2012"
                // leads to the login dialog instead of the toast.
                if (e.getMessage() != null && e.getMessage().contains("2012")) {
                    checkSession();
                } else {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                }
                // Runs after both failure branches, so the overlay is hidden even while the login
                // dialog is open.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void success(IRequest request) {
                final UserInfo userInfo = ((UserInfoRequest) request).getUserInfo();
                // Stays empty if the package lookup fails, so the version field shows blank text
                // and the other fields are still filled.
                String versionName = "";
                try {
                    String pkName = getPackageName();
                    versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //用户名
                ((TextView)findViewById(R.id.myprofile_name)).setText(userInfo.getUserName());
                //固定电话
                ((TextView)findViewById(R.id.myprofile_phone)).setText(userInfo.getHomePhone());
                //手机号
                ((TextView)findViewById(R.id.myprofile_mobile)).setText(userInfo.getMobilePhone());
                //邮箱
                ((TextView)findViewById(R.id.myprofile_email)).setText(userInfo.getEmail());
                //应用版本
                ((TextView)findViewById(R.id.myprofile_appversion)).setText(versionName);
                //系统版本
                ((TextView)findViewById(R.id.myprofile_sysversion)).setText(Build.MODEL + "(" + Build.VERSION.RELEASE + ")");

                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shared by the logoff and back views; onViewClick dispatches on the view id and ignores any
     * other id.
     */
    public View.OnClickListener clickListener = this::onViewClick;
    private void onViewClick(View v) {
        if (v.getId() == R.id.my_profile_logoff) {
            logout();
        } else if (v.getId() == R.id.my_profile_back_img) {
            finish();
        }
    }

    /**
     * On login failure the network-error dialog's retry reopens this same flow, and its cancel
     * does nothing, leaving the screen as it is.
     */
    private void checkSession() {
        showLoginDialog(new LoginDialog.LoginCallback() {
            @Override
            public void failure(Throwable e) {
                DialogHelper.showNetErrorDialog(MyProfileActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String tag) {
                        retryCheckSession(MyProfileActivity.this);
                    }

                    @Override
                    public void cancel(String tag) {
                    }
                });
            }

            @Override
            public void success() {
                // If the repeated profile request fails with the same "2012" message, it reaches
                // checkSession again.
                retryLoadUserInfo(MyProfileActivity.this);
                //启动设备推送服务
                PushService.actionStart(MyProfileActivity.this);
            }
        }, false);
    }

    /**
     * Static wrappers like this one let the anonymous callbacks re-enter the instance methods of
     * the given activity.
     */
    public static void retryCheckSession(MyProfileActivity activity) {
        activity.checkSession();
    }

    private void logout() {
        // Reads the token stored by the previous successful logoff, or null if none was saved, and
        // sends it with an empty name and password.
        String lastToken = AppPreferences.getInstance(this).getStringSP("Last_Token", null);
        MobileLogin request = new MobileLogin("", "", lastToken);
        request.request(new LogoutCallback(this, new LogoutCallback.LogoutListener() {
            @Override
            public void logoutFail(Throwable e) {
                DialogHelper.showNetErrorDialog(MyProfileActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void cancel(String tag) {
                        loadingLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void retry(String tag) {
                        retryLogout(MyProfileActivity.this);
                    }
                });
            }

            @Override
            public void logoutSuccess(Account account) {
                //重连断开
                SmartManager.getInstance().disconnect();
                //更新类型
                SmartManager.getInstance().setPushType(PushType.NONE);
                
                // Saved user name and password are overwritten with empty strings so they are not
                // reused after logoff.
                AppPreferences.getInstance(MyProfileActivity.this).saveStringSP("user_name", "");
                AppPreferences.getInstance(MyProfileActivity.this).saveStringSP("pass_word", "");
                loadingLayout.setVisibility(View.GONE);
                // finish only schedules the close, so the channel retry and token save below still
                // run.
                finish();
                ChannelSwitcher.getInstance(MyProfileActivity.this).retryAllChannel();
                // The token current after logoff is stored as Last_Token, which the next logout
                // call reads back.
                AppPreferences.getInstance(MyProfileActivity.this).saveStringSP("Last_Token", ItvContext.getToken());
            }
        }));
        // The overlay is shown after the request is issued; logoutSuccess or a cancelled error
        // dialog hides it, while retry keeps it visible as logout runs again.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public static void retryLogout(MyProfileActivity activity) {
        activity.logout();
    }

    public static void retryLoadUserInfo(MyProfileActivity activity) {
        activity.loadUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        initView();
    }

}
