/*
 * Runs a set-top device login as a chain of three asynchronous requests that share the mCtx map.
 * The user-center lookup fills mCtx with server domains and account data. Authentication runs
 * next, or is replaced by a locally built anonymous token, and the EPG configuration request ends
 * the chain. Each stage starts the next only from its success callback, so the order is fixed and
 * any failure ends the chain through loginFailure. A static isLoging flag blocks a second login in
 * any instance until loginSuccess or loginFailure resets it, and every stage start and end is
 * recorded as a JSON entry in mLog.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.EpgConfigRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import time.Clock;
import time.DateFormats;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import app.system.DeviceModel;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;
import config.ConfigReader;

/**
 * 设备登陆
 */
public class StbLogin implements IRequest {

    /**
     * Compared with the upper-cased user id to choose the anonymous path, and also passed as the
     * user-agent name on that path.
     */
    public static final String ANONYMOUS = "ANONYMOUS";
    /**
     * Task labels written into each mLog record to tell the three stages apart.
     */
    public static final String TASK_AUTH = "Auth";
    public static final String TASK_EPG = "EPG";
    public static final String TASK_USERCENTER = "UserCenter";
    /**
     * Grows for the lifetime of the instance: each stage adds one "start" record and one "end"
     * record.
     */
    private JSONArray mLog = new JSONArray();
    /**
     * The same map instance is handed to each sub-request, which writes its results into it; later
     * stages read what earlier ones wrote.
     */
    public HashMap<String, String> mCtx = new HashMap<>();
    private boolean isSyncContext = true;
    /**
     * Static, so it is shared by all instances: while one login is in flight, request on any other
     * instance returns without doing anything.
     */
    public static boolean isLoging = false;
    /**
     * Notified after the per-request callback on both success and failure, for every instance.
     */
    private static IRequest.RequestCallback staticCallback = null;
    public IRequest.RequestCallback callback = null;

    public static final void setStaticCallback(IRequest.RequestCallback staticCallback) {
        StbLogin.staticCallback = staticCallback;
    }

    public Map<String, String> getCtx() {
        return this.mCtx;
    }

    public JSONArray getLog() {
        return this.mLog;
    }

    /**
     * A step of 0 is logged as "start" and any other value as "end". A JSONException is swallowed
     * so that logging can never break the login chain.
     */
    private void addLog(boolean ok, int step, String task, Throwable e) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ok", ok ? 1 : 0);
            obj.put("step", step == 0 ? "start" : "end");
            obj.put("time", DateFormats.yyyy_MM_dd_HH_mm_ss().format(Clock.toDate()));
            obj.put("task", task);
            if (null != e) {
                obj.put("exception", e.getClass().getName());
                obj.put("exception.message", e.getMessage());
            }
            if (DebugSwitch.isDebug())
                Log.i(StbLogin.class.getSimpleName(), "Login " + obj);
            mLog.put(obj);
        } catch (JSONException ignoreThisException) {
        }
    }

    public String getSystemVersion() {
        Properties prop = ConfigReader.readConfigFromSysEtc();
        if (prop != null && !VideoSdk.isMPVersion()) {
            return (String) prop.get("device_model") + "@" + Build.BRAND;
        }
        String prodcutName = DeviceModel.getPropname();
        if (StringUtils.isEmpty(prodcutName))
            return Build.MODEL + "_" + Build.PRODUCT + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
        return prodcutName + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
    }

    /**
     * Always clears ItvContext first, so false only wipes it, while true replaces it with a copy
     * of mCtx and then re-initialises CacheManager.
     */
    public void syncContext(boolean status) {
        ItvContext.clear();
        if (status) {
            ItvContext.putAllData(mCtx);
            CacheManager.init();
            Log.i("itvapp", "StbLogin syncContext");
        }
    }

    /**
     * The flag is reset before the callbacks run, so a callback can start a new login. ItvContext
     * is cleared unless the platform is "2" and the device type is "3" together.
     */
    public void loginFailure(Throwable error) {
        isLoging = false;
        if (isSyncContext) {
            Log.i("itvapp", "StbLogin loginFailure");
            if (!"2".equals(VideoSdk.getPt()) || !"3".equals(VideoSdk.getDeviceType()))
                syncContext(false);
        }

        if (callback != null)
            callback.failure(this, error);
        if (staticCallback != null)
            staticCallback.failure(this, error);
    }

    /**
     * ItvContext is synced before the callbacks run, so they already see the new values; the local
     * cache is saved after the callbacks.
     */
    private void loginSuccess() {
        isLoging = false;
        if (isSyncContext) {
            Log.i("itvapp", "StbLogin loginSuccess");
            syncContext(true);
        }
        if (callback != null)
            callback.success(this);
        if (staticCallback != null)
            staticCallback.success(this);
        if (LocalCache.getInstance() != null)
            LocalCache.getInstance().saveItvContextToLocal();
    }

    /**
     * 默认开启同步,如果不需要,执行改方法,关闭数据同步
     */
    public StbLogin noSyncContext() {
        // Only read when the chain ends, so this must be called before request to have any effect.
        isSyncContext = false;
        return this;
    }

    public static boolean isLoging() {
        return isLoging;
    }

    /**
     * An empty root domain fails at once without touching isLoging. If a login is already running,
     * this returns silently and the given callback is never invoked.
     */
    @Override
    public void request(final RequestCallback callback) {
        if (StringUtils.isEmpty(VideoSdk.getRootDomain())) {
            callback.failure(this, new NullPointerException("Root Domain Is Null"));
            return;
        }
        if (isLoging())
            return;
        this.callback = callback;
        // Set before the chain starts. Only loginSuccess and loginFailure clear it, so every
        // failure path must end in loginFailure.
        isLoging = true;
        requestUserCenter();
    }

    /**
     * Left empty: results arrive through the callbacks of the sub-requests that this class starts.
     */
    @Override
    public void onSuccess(ResponseBody response) {

    }

    @Override
    public void onFailure(Throwable error) {

    }

    /**
     * Passed to UserCenterRequest, where it selects the anonymous action and lets error 2039
     * through.
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * 获取UserCenter domain信息
     */
    private void requestUserCenter() {
        String data = getUserCenterData();
        String uaCode = getSystemVersion();
        boolean isAnonymous = isAnonymous();
        addLog(true, 0, TASK_USERCENTER, null);
        new UserCenterRequest(mCtx, data, uaCode, isAnonymous).request(new RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable error) {
                if (DebugSwitch.isDebug())
                    Log.e(StbLogin.class.getSimpleName(), error.getMessage(), error);
                // Connection failures map to code (651,3,1) and HTTP errors use their status. Any
                // other error has its message parsed as a number, which matches the numeric
                // ErrorCode that UserCenterRequest sends; for example "2039" gives (651,3,2039). A
                // null or non-numeric message falls back to 2.
                if (error instanceof HttpHostConnectException || error instanceof UnknownHostException || error instanceof SocketTimeoutException) {
                    ItvException itvException = ItvException.createException(651, 3, 1);
                    error = new SocketTimeoutException(String.valueOf(itvException.getDisplayCode()));
                } else if (error instanceof HttpResponseException) {
                    ItvException itvException = ItvException.createException(651, 3, ((HttpResponseException) error).getStatusCode());
                    error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                } else {
                    try {
                        int errorCode = Integer.valueOf(error.getMessage());
                        ItvException itvException = ItvException.createException(651, 3, errorCode);
                        error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                    } catch (NumberFormatException e) {
                        ItvException itvException = ItvException.createException(651, 3, 2);
                        error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                    }
                }
                addLog(false, 1, TASK_USERCENTER, error);
                loginFailure(error);
            }

            @Override
            public void success(IRequest request) {
                addLog(true, 1, TASK_USERCENTER, null);
                requestAuthenticate();
            }
        });
    }

    /**
     * 获取UserCenter data信息
     */
    public String getUserCenterData() {
        // Builds six "$"-separated fields: a random number from 0 to 99,999,998 (Math.random stays
        // below 1, and the cast truncates), the device, the IP and three fixed values. An example
        // is "12345678$<device>$<ip>$1$00$CTC".
        StringBuffer buffer = new StringBuffer();
        buffer.append((int) (Math.random() * 9.9999999E07)).append("$");
        buffer.append(VideoSdk.getDevice()).append("$");
        buffer.append(NetUtil.getIp()).append("$");
        buffer.append("1").append("$");
        buffer.append("00").append("$");
        buffer.append("CTC");
        return buffer.toString();
    }

    /**
     * 获取鉴权信息
     */
    private void requestAuthenticate() {
        // These keys are filled in by UserCenterRequest during stage one, or by the caller before
        // request.
        String username = mCtx.get("cn.drarito.api.config.auth.USER_ID");
        String pwd = mCtx.get("cn.drarito.api.config.auth.USER_PWD");
        String interval = mCtx.get("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
        // Authenticates when the user id is non-empty and either a password exists or the id is
        // not ANONYMOUS in any case. For example, "anonymous" with an empty password, or an empty
        // id, takes the else branch.
        if (StringUtils.isEmpty(username) == false && (StringUtils.isEmpty(pwd) == false || !ANONYMOUS.equals(username.toUpperCase(Locale.getDefault())))) {
            addLog(true, 0, TASK_AUTH, null);
            VideoSdk.updateUserAgent(username);
            new AuthenticateRequest(mCtx, interval, username, pwd).request(new RequestCallback() {
                @Override
                public void failure(IRequest request, Throwable error) {
                    if (DebugSwitch.isDebug())
                        Log.e(StbLogin.class.getSimpleName(), error.getMessage(), error);
                    if (error instanceof HttpHostConnectException || error instanceof UnknownHostException || error instanceof SocketTimeoutException) {
                        ItvException itvException = ItvException.createException(651, 3, 1);
                        error = new SocketTimeoutException(String.valueOf(itvException.getDisplayCode()));
                    } else if (error instanceof HttpResponseException) {
                        ItvException itvException = ItvException.createException(651, 3, ((HttpResponseException) error).getStatusCode());
                        error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                    } else {
                        try {
                            int errorCode = Integer.parseInt(error.getMessage());
                            ItvException itvException = ItvException.createException(651, 3, errorCode);
                            error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                        } catch (NumberFormatException e) {
                            ItvException itvException = ItvException.createException(651, 3, 2);
                            error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                        }
                    }
                    addLog(false, 1, TASK_AUTH, error);
                    // Clearing mCtx drops the domains gathered in stage one, so nothing from this
                    // attempt is synced later.
                    mCtx.clear();
                    loginFailure(error);
                }

                @Override
                public void success(IRequest request) {
                    addLog(true, 1, TASK_AUTH, null);
                    requestEpg();
                }
            });
        } else {
            // Local token shaped n_<node>_p_<pt>_<userId>_<uuid>_<date>. A missing node or user id
            // is appended as "null", and the random UUID makes each token unique.
            StringBuffer buffer = new StringBuffer();
            buffer.append("n_").append(mCtx.get("cn.drarito.api.config.parm.NODE_ID")).append("_");
            buffer.append("p_").append(VideoSdk.getPt()).append("_");
            buffer.append(mCtx.get("cn.drarito.api.config.auth.USER_ID")).append("_");
            buffer.append(UUID.randomUUID()).append("_");
            buffer.append(DateFormats.yyyyMMdd_E().format(Clock.toDate()));
            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN", buffer.toString());
            // The lifetime is set to 0 seconds, and authentication is skipped entirely.
            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN_SECONDS", String.valueOf(0));
            VideoSdk.updateUserAgent(ANONYMOUS);
            requestEpg();
        }
    }

    /**
     * 登陆EPG获取配置信息
     */
    private void requestEpg() {
        addLog(true, 0, TASK_EPG, null);
        new EpgConfigRetrofitRequest(mCtx).request(new RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable error) {
                // Done first in both outcomes, before any logging or error rewriting.
                VideoSdk.setEpgDomianTest(ItvContext.getEpgDomain());
                if (DebugSwitch.isDebug())
                    Log.e(StbLogin.class.getSimpleName(), error.getMessage(), error);
                // Same mapping as the earlier stages but with middle value 2, and there is no
                // numeric-message parsing: every other error becomes code 2.
                if (error instanceof HttpHostConnectException || error instanceof UnknownHostException || error instanceof SocketTimeoutException) {
                    ItvException itvException = ItvException.createException(651, 2, 1);
                    error = new SocketTimeoutException(String.valueOf(itvException.getDisplayCode()));
                } else if (error instanceof HttpResponseException) {
                    ItvException itvException = ItvException.createException(651, 2, ((HttpResponseException) error).getStatusCode());
                    error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                } else {
                    ItvException itvException = ItvException.createException(651, 2, 2);
                    error = new IllegalAccessException(String.valueOf(itvException.getDisplayCode()));
                }
                addLog(false, 1, TASK_EPG, error);
                loginFailure(error);
                VideoSdk.updateUserAgent();
            }

            @Override
            public void success(IRequest request) {
                VideoSdk.setEpgDomianTest(ItvContext.getEpgDomain());
                addLog(true, 1, TASK_EPG, null);
                // Runs before loginSuccess calls syncContext, so the ItvContext values it reads
                // have not yet been replaced by this login's mCtx.
                clearOldToken();
                loginSuccess();
                // The user agent is reset after the callbacks in both outcomes.
                VideoSdk.updateUserAgent();
            }
        });
    }

    /**
     * Set by the caller before request. When non-empty, a successful login with a different user
     * id logs this token out.
     */
    public String oldToken;

    /**
     * Sends a logout only when a previous user id exists and differs from the new one; the same
     * user keeps its session. The result is ignored through RequestCallback.EMPTY.
     */
    private void clearOldToken() {
        if (!StringUtils.isEmpty(oldToken)) {
            String oldUserId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
            String oldpwd = StringUtils.ignoreNull(ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"));
            String oldTokenKey = ItvContext.getParm("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
            String newUserId = mCtx.get("cn.drarito.api.config.auth.USER_ID");
            if (oldUserId != null && !oldUserId.equals(newUserId)) {
                AuthenticateRequest logoutRequest = new AuthenticateRequest(mCtx, oldTokenKey, oldUserId, oldpwd);
                logoutRequest.setLogout(oldToken);
                logoutRequest.request(RequestCallback.EMPTY);
            }
        }
    }

    /**
     * The four deprecated overrides return null, because StbLogin makes no HTTP call itself; its
     * sub-requests do.
     */
    @Override
    @Deprecated
    public String setPath() {
        return null;
    }

    @Override
    @Deprecated
    public Map<String, String> setParm() {
        return null;
    }

    @Override
    @Deprecated
    public String setDomain() {
        return null;
    }

    @Override
    @Deprecated
    public OkHttpClient http() {
        return null;
    }
}
