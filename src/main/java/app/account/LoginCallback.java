/*
 * Handles the result of a mobile login request and sets up app state afterwards. On success it
 * refreshes client info, starts a background globalization version check and stores the token.
 * When ItvContext reports a login, it also restarts push, saves the account as active and, on MPT
 * devices, judges the user level, starts the register service and requests the net area, whose
 * outcome is broadcast. It then sets the login flag and tells the listener. Success always casts
 * the request to MobileLogin, so this callback suits only MobileLogin requests; on failure only
 * the listener is told.
 */
package app.account;

import android.content.Context;
import android.content.Intent;

import advert.AdvertsManager;
import app.dialog.AppPreferences;
import app.dialog.ClientInfo;
import app.dialog.UserLevelJudge;
import cn.drarito.mobile.tv.utils.StringUtils;

import config.AppConfig;
import config.DeviceUtils;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.epg.GlobalizationRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.service.MptRegisterService;
import cn.drarito.mobile.tv.service.PushService;

import com.alibaba.fastjson.JSONObject;

import download.DownloadThread;

import util.SpHelper;

public class LoginCallback implements IRequest.RequestCallback {

    private final Context context;

    private final LoginListener listener;

    public LoginCallback(Context context, LoginListener loginListener) {
        this.context = context;
        this.listener = loginListener;
    }

    @Override
    public void success(IRequest request) {
        ClientInfo.getInstance().refreshData();
        // Runs before the login state is checked and is not waited on; its result only updates the
        // cached globalization data.
        requestGlobalization();

        AdvertsManager.getInstance().setUserAgent(VideoSdk.getUserAgent());
        AppPreferences.getInstance(context).saveStringSP("Last_Token", ItvContext.getToken());

        if (ItvContext.isLogin()) {
            VideoSdk.platformTag = SpHelper.getStringSP(context, "MSISDN", "");

            // Stopping before starting means a push service left from an earlier session is
            // restarted under the current login.
            PushService.actionStop(context);
            PushService.actionStart(context);

        /* 在登录时保存账户 */
            String msisdn = SpHelper.getStringSP(context, "MSISDN", "");
            Account account = new Account(
                    ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),
                    ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"),
                    StringUtils.noNull(ItvContext.getParm("cn.drarito.api.config.auth.NICK_NAME")),
                    msisdn,
                    ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0));
            // The account is built from the auth parameters ItvContext holds after login; a
            // missing nick name goes through StringUtils.noNull, and the user type defaults to 0.
            AccountStore.addAccountAndActive(context, account);

            /* mpt - region */

            if (DeviceUtils.isMpt(context)) {
                UserLevelJudge.userJudge(((MobileLogin) request).getUsername());

                Intent registerServerIntent = new Intent(context, MptRegisterService.class);
                context.startService(registerServerIntent);
                NetAreaRetrofitRequest netAreaRequest = new NetAreaRetrofitRequest();
                NetAreaRetrofitRequest.setNeedRequest(true);
                netAreaRequest.request(new IRequest.AbsCallback() {
                    @Override
                    public void failure(IRequest request, Throwable error) {
                        // Other components learn the net area outcome only through these two
                        // broadcasts; on success netAreaType is set before the broadcast, so
                        // receivers can read it.
                        Intent netAreaIntent = new Intent("cn.drarito.action.NetArea.FAILURE");
                        context.sendBroadcast(netAreaIntent);
                        super.failure(request, error);
                    }

                    @Override
                    public void success(IRequest request) {
                        super.success(request);
                        NetAreaRetrofitRequest mRequest = (NetAreaRetrofitRequest) request;
                        VideoSdk.netAreaType = mRequest.getNetAreaType();
                        Intent netAreaIntent = new Intent("cn.drarito.action.NetArea.SUCCESS");
                        context.sendBroadcast(netAreaIntent);
                    }
                });
            }
            /* mpt - endregion */
        }
        // Set after every successful response, even when ItvContext reports no login.
        AppConfig.loggedIn = true;

        if (listener != null) {
            listener.loginSuccess((MobileLogin) request);
        }
    }

    /**
     * log:请求版本列表
     */
    private void requestGlobalization() {
        if (NetUtil.isNetAvailable(context)) {
            // The stored version, null on first run, is sent with the request and is replaced only
            // after a new table is cached.
            String ver = AppPreferences.getInstance(context).getStringSP("global_version", null);
            new GlobalizationRetrofitRequest(ver).request(new IRequest.RequestCallback() {
                @Override
                public void success(IRequest request) {
                    if (request instanceof GlobalizationRetrofitRequest) {
                        final JSONObject globalization = ((GlobalizationRetrofitRequest) request).getGlobalization();
                        final JSONObject value = globalization.getJSONObject("GlobalCode");
                        // Only a non-empty GlobalCode object is cached, and the cache write and
                        // version save run on the download pool, off the callback.
                        if (null != value && value.size() > 0) {
                            DownloadThread.getThreadPool().execute(() -> {
                                cacheGlobalization(globalization);
                            });
                        }
                    }
                }

                @Override
                public void failure(IRequest request, Throwable error) {
                    // A failed version check is not retried and does not affect login.
                    System.out.println();
                }

                private void cacheGlobalization(JSONObject globalization) {
                    // The cache is written before GlobalVersion is saved, so if the write throws,
                    // the old version stays stored.
                    Globalization.getInstance().writeGlobalization2Cache(context, globalization.toString());
                    String newVer = globalization.getString("GlobalVersion");
                    AppPreferences.getInstance(context).saveStringSP("global_version", newVer);
                }
            });
        }
    }

    @Override
    public void failure(IRequest request, Throwable error) {
        if (listener != null) {
            listener.loginFail(error);
        }
    }

    /**
     * loginSuccess receives the original request cast to MobileLogin.
     */
    public interface LoginListener {
        void loginSuccess(MobileLogin request);

        void loginFail(Throwable error);
    }
}
