/*
 * A background service that finds the device's phone number (MSISDN) and links it to a mobile
 * account. On creation it fetches parameters from the base URL and stores the tid and register URL
 * in DeviceUtils statics. It then takes one path: if a header-enrichment URL is returned, a
 * DownloadThread reads the MSISDN over HTTP. Otherwise, if the polling interval is positive, a
 * Timer repeatedly asks the server for it. Otherwise the service stops. Both lookup paths save the
 * MSISDN under "MSISDN" and then either set the host-user flag or call registerAccount. On success
 * registerAccount adds the account, may switch the active user and broadcasts a login intent.
 */
package cn.drarito.mobile.tv.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetMSISDNRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetParaRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MptRegisterRequest;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import config.AppConfig;
import config.DeviceUtils;
import util.SpHelper;
import download.DownloadThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MptRegisterService extends Service {
    public static final String TAG = "itvapp.MptRegisterService";

    public MptRegisterService() {
    }

    /**
     * Timer task that counts polls down and issues an async GetMSISDNRequest on each tick while
     * the counter is at least 0. Once the counter drops below 0 it cancels the timer and stops the
     * service. The counter only changes inside the callbacks. For example, with polls = 2, if
     * every reply is empty and arrives before the next tick, requests go out at counts 2, 1 and 0,
     * and the fourth tick stops the service.
     */
    public class MsisdnPollTask extends TimerTask {
        private int remainingPolls;
        private final Timer timer;

        public MsisdnPollTask(int polls, Timer timer) {
            this.remainingPolls = polls;
            this.timer = timer;
        }

        @Override
        public void run() {
            if (remainingPolls >= 0) {
                Logger.d(TAG, "GetMSISDNRequest " + remainingPolls);
                GetMSISDNRequest request = new GetMSISDNRequest(DeviceUtils.tid);
                request.request(new IRequest.RequestCallback() {
                    @Override
                    public void failure(IRequest request, Throwable t) {
                        Logger.d(TAG, "GetMSISDNRequest failure" + t.getMessage());
                        remainingPolls--;
                    }

                    @Override
                    public void success(IRequest _request) {
                        String result = ((GetMSISDNRequest) _request).getMSISDN();
                        Logger.d(TAG, "GetMSISDNRequest success MSISDN=" + result);
                        if (StringUtils.isEmpty(result)) {
                            remainingPolls--;
                        } else {
                            // Forcing the counter to -1 makes the next tick cancel the timer and
                            // stop the service once a number is found.
                            remainingPolls = -1;
                            SpHelper.saveStringSP(MptRegisterService.this, "MSISDN", result);
                            // A number that already has an account is not registered again; the
                            // host flag is set only when logged in and the active account's phone
                            // matches.
                            if (AccountStore.checkAccountExists(MptRegisterService.this, result)) {
                                if (ItvContext.isLogin() && AccountStore.getActiveAccount(MptRegisterService.this).getPhone().equals(result)) {
                                    DeviceUtils.setHostUser(true);
                                }
                            } else {
                                registerAccount(result);
                            }

                        }
                    }
                });
            } else {
                timer.cancel();
                stopSelf();
            }
        }
    }

    /**
     * Counts registration failures across all retries for the life of the service and is never
     * reset.
     */
    private int failureCount = 0;

    /**
     * Registers the MSISDN at DeviceUtils.registerUrl and returns silently if no URL is set. On
     * failure it retries with the number taken from the failed request until failureCount exceeds
     * 3. Failures 1 to 3 each retry, and the fourth failure stops the service, so there are at
     * most four attempts.
     */
    private void registerAccount(final String msisdn){
        Logger.d(TAG, "request Register Url " + DeviceUtils.registerUrl);
        if (StringUtils.isEmpty(DeviceUtils.registerUrl)) {
            return;
        }
        final MptRegisterRequest request = new MptRegisterRequest(DeviceUtils.registerUrl, msisdn);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable t) {
                Logger.e(TAG, "request Register failure " + failureCount);
                t.printStackTrace();
                failureCount++;
                if (failureCount > 3) {
                    stopSelf();
                } else {
                    MptRegisterRequest r = (MptRegisterRequest) request;
                    registerAccount(r.getMSISDN());
                }
            }

            @Override
            public void success(IRequest _request) {
                Logger.d(TAG, "request Register success");
                if (_request instanceof MptRegisterRequest) {
                    MptRegisterRequest registerRequest = (MptRegisterRequest) _request;
                    // The new account is stored with user type 5, the same value checked against
                    // the active account below, and an empty third field.
                    Account account = new Account(registerRequest.getUserName(), registerRequest.getPassword(), "", msisdn, 5);
//                    把新用户添加到accounts里面
                    AccountStore.addAccount(MptRegisterService.this, account);
                    Account activeAccount = AccountStore.getActiveAccount(MptRegisterService.this);
                    if (activeAccount != null) {
                        // If the active account has any other user type, the method returns here.
                        // The new account stays stored, but no switch, host flag, broadcast or
                        // stop happens.
                        if (activeAccount.getUserType() != 5) {
                            return;
                        }
//                     先注销掉原先的账号
                       AccountStore.logoffActiveAccount(MptRegisterService.this);
//                       再设置新建账号为活跃账号
                        AccountStore.setActiveUser(MptRegisterService.this, registerRequest.getUserName());

                    }
//                   直接将hostUser设置为true
                    DeviceUtils.setHostUser(true);
                    // The broadcast is limited to this app's package and carries the new
                    // credentials so a receiver can log in with them.
                    Intent intent = new Intent("cn.drarito.action.LOGIN");
                    intent.setPackage(MptRegisterService.this.getPackageName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_ID", registerRequest.getUserName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_PWD", registerRequest.getPassword());
//                    拿到最新账户信息后在发送登录广播
                    sendBroadcast(intent);
                    Logger.d(TAG, "send login broadcast " + registerRequest.getUserName());
                    stopSelf();
                }
            }
        });
    }

    /**
     * The server interval is in seconds and is converted to milliseconds, so 10 becomes 10000. A
     * delay of 0 makes the first poll run at once. The caller only gets here with an interval
     * above 0, since Timer.schedule rejects a period that is not positive.
     */
    private void startPolling(GetParaRequest request) {
        int interval = request.getPollingInterval();
        int polls = request.getPollingNum();
        Timer timer = new Timer();
        MsisdnPollTask msisdnTask = new MsisdnPollTask(polls, timer);
        timer.schedule(msisdnTask, 0, interval * 1000);
    }

    /**
     * The HE lookup does blocking network I/O, so it runs on its own thread instead of the
     * service's main thread.
     */
    private void startHeThread(String heUrl) {
        new DownloadThread(() -> requestHeMsisdn(heUrl)).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        requestGetPara();
    }

    /**
     * Failure stops the service. On success a non-empty HE URL takes precedence over polling.
     */
    private void requestGetPara() {
        AbsRetrofitRequest request = new GetParaRequest(AppConfig.baseUrl, null);
        Logger.d(TAG, "request GetParaRequest");
        request.request(new IRequest.AbsCallback() {
            @Override
            public void failure(IRequest request, Throwable t) {
                super.failure(request, t);
                stopSelf();
            }

            @Override
            public void success(IRequest request) {
                super.success(request);
                GetParaRequest getParaRequest = (GetParaRequest) request;
                // The tid must be stored before polling starts, because each MsisdnPollTask run
                // reads DeviceUtils.tid.
                DeviceUtils.tid = getParaRequest.getTid();
                Logger.d(TAG, "request GetParaRequest success tid=" + DeviceUtils.tid);
                DeviceUtils.registerUrl = getParaRequest.getRegisterUrl();
                if (!StringUtils.isEmpty(getParaRequest.getHeUrl())) {
                    startHeThread(getParaRequest.getHeUrl());
                } else if (getParaRequest.getPollingInterval() > 0) {
                    startPolling(getParaRequest);
                } else {
                    stopSelf();
                }
            }
        });

    }

//    向网络请求msisdn


    private void requestHeMsisdn(String heUrl) {
        // Makes up to three attempts against the HE URL, each with automatic redirects off. A 302
        // is followed once by hand to its Location, with charset and user-agent headers added. The
        // loop ends on a 200 or after the third attempt. An exception waits 3 seconds before the
        // next attempt.
        HttpURLConnection connection = null;
        int attempts = 0;
        int code = 0;
        String account = "";
        try {
            do {
                try {
                    URL url = new URL(heUrl);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // Automatic redirects are turned off so the 302 and its Location header are
                    // visible here.
                    connection.setInstanceFollowRedirects(false);
                    code = connection.getResponseCode();
                    Logger.d(TAG, "requestGetHE code=" + code);
                    if (code == 302) {
                        // heUrl is overwritten with the redirect target, so any later attempt
                        // starts from that target, not from the original URL.
                        heUrl = connection.getHeaderField("Location");
                        if (!StringUtils.isEmpty(heUrl)) {
                            Logger.d(TAG, "Redirects:" + heUrl);
                            url = new URL(heUrl);
                            connection.disconnect();
                            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            connection.addRequestProperty("Accept-Charset", "UTF-8;");
                            connection.addRequestProperty("User-Agent", VideoSdk.getUserAgent());
                            code = connection.getResponseCode();
                            Map<String, List<String>> header = connection.getHeaderFields();
                            for (String key : header.keySet()) {
                                try {
                                    Logger.d(TAG, key + " -- " + header.get(key).get(0));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.w(TAG, e.getMessage());
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Counting in finally makes exceptions use up attempts too, which keeps the
                    // loop to three tries.
                    attempts++;
                }

            } while (attempts < 3 && code != 200);
            if (code != 200) {
                return;
            }
            // The body is read from the last connection opened, which is the redirected one when a
            // 302 was followed.
            BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            StringBuilder sb = new StringBuilder();
            String result;
            while ((result = reader.readLine()) != null) {
                sb.append(result);
            }
            Logger.d(TAG, "response: " + sb.toString());
            JSONObject jsonObject;
            try {
                jsonObject = JSON.parseObject(sb.toString());
            } catch (JSONException e) {
                return;
            }
            // A body that parses to null, for example an empty response, ends the lookup the same
            // way as invalid JSON.
            if (jsonObject == null) {
                return;
            }
            account = jsonObject.getString("MSISDN");
            Logger.d(TAG, "requestGetHE MSISDN=" + account);
            if (StringUtils.isEmpty(account)) {
                return;
            }
            /*
             * 保存msisdn
             */
            SpHelper.saveStringSP(this,  "MSISDN", account);

            // 账号不存在或未登录 处理绑定逻辑
           if (!AccountStore.checkAccountExists(this, account) || !ItvContext.isLogin()) {
               AccountStore.logoffMobileAccounts(this);
               registerAccount(account); // 请求注册
           } else if (AccountStore.getActiveAccount(this).getPhone().equals(account)) {
               // 已登录 检查是否是当前账号
               DeviceUtils.setHostUser(true);
           }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns and IOException.
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default Service start behaviour; all work is started from onCreate, not per
        // start command.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only used by starting it.
        return null;
    }
}
