package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.view.View;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.utils.StringUtils;

import app.account.LoginCallback;

import androidx.annotation.NonNull;

/**
 * Base class for main-screen fragments. It tracks the host MainActivity while attached and decides
 * whether content can load directly or needs an automatic login first. An optional reload view
 * hides itself and retries loading when tapped. Subclasses supply onLoad for the load itself and
 * onLoginFailed for a failed login.
 */
public abstract class MainFragment extends BaseFragment {
    private View reloadView;
    /**
     * Set only when the attached context is a MainActivity, and reset to null on detach.
     */
    public MainActivity activity;

    /**
     * 如果没有登录,则尝试做自动登录,登录成功后将会加载首页内容
     */
    private void tryAutoLogin() {
        // With no host activity, no login can run, so the failure path is taken at once.
        if (activity == null) {
            onLoginFailed();
            return;
        }
        activity.autoLogin(new LoginCallback.LoginListener() {
            @Override
            public void loginSuccess(MobileLogin mobileLogin) {
                onLoad();
            }

            @Override
            public void loginFail(Throwable e) {
                onLoginFailed();
            }
        });
    }

    private void onReloadClick(View view) {
        if (reloadView != null) {
            reloadView.setVisibility(View.GONE);
        }
        loadContent();
    }

    /**
     * The reload view is optional; if the layout has no view with that id, reload clicks and
     * hiding are skipped.
     */
    public void bindReloadView(View view) {
        reloadView = view.findViewById(R.id.reload);
        if (reloadView != null) {
            reloadView.setOnClickListener(v -> onReloadClick(v));
        }
    }

    public void loadContent() {
        if (reloadView != null) {
            reloadView.setVisibility(View.GONE);
        }

        // An empty AAA domain routes through auto-login before onLoad; otherwise content loads at
        // once.
        if (StringUtils.isEmpty(ItvContext.getAAADomain())) {
            tryAutoLogin();
        } else {
            onLoad();
        }
    }

    public abstract void onLoad();

    public abstract void onLoginFailed();

    /**
     * Assumes bindReloadView found a reload view in the layout.
     */
    public void showReloadView() {
        reloadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
