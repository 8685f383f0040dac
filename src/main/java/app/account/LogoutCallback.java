/*
 * Handles the result of a logout request. On success it stops push, clears the stored MSISDN and
 * logs off the active account. It then refreshes client info, stores the current token, re-judges
 * the user level on MPT devices, and gives the listener the account that is now active. On failure
 * only the listener is told.
 */
package app.account;

import android.content.Context;

import advert.AdvertsManager;
import app.dialog.AppPreferences;
import app.dialog.ClientInfo;
import app.dialog.UserLevelJudge;

import config.DeviceUtils;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.service.PushService;

import util.SpHelper;

public class LogoutCallback implements IRequest.RequestCallback {
    private final Context context;

    private final LogoutCallback.LogoutListener listener;

    public LogoutCallback(Context context, LogoutListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void success(IRequest request) {
        PushService.actionStop(context);
        SpHelper.saveStringSP(context, "MSISDN", "");

        AccountStore.logoffActiveAccount(context);

        ClientInfo.getInstance().refreshData();

        AdvertsManager.getInstance().setUserAgent(VideoSdk.getUserAgent());
        AppPreferences.getInstance(context).saveStringSP("Last_Token", ItvContext.getToken());

        /* mpt - regien */

        if (DeviceUtils.isMpt(context)) {
            // This cast throws ClassCastException for any request that is not a MobileLogin.
            UserLevelJudge.userJudge(((MobileLogin)request).getUsername());
        }
        /* mpt - endregion */

        Account account = AccountStore.getActiveAccount(context);

        // The account was read after logoffActiveAccount, so the listener gets whatever the store
        // reports as active at that point.
        if (listener != null) {
            listener.logoutSuccess(account);
        }
    }

    @Override
    public void failure(IRequest request, Throwable error) {
        if (listener != null) {
            listener.logoutFail(error);

        }
    }

    public interface LogoutListener {
        void logoutSuccess(Account account);

        void logoutFail(Throwable error);
    }
}
