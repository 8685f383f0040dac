/*
 * Supplies networking pieces for the upgrade flow. create picks a GET or POST RequestHandler from
 * a numeric type. getHttpClient builds a fresh DefaultHttpClient on each call from
 * createHttpParams, whose user agent comes from buildUserAgent using the device model and
 * UpdateManager.config. That means config.currentVersion and config.mac should be set before a
 * client is built, and a later config change reaches only clients built afterwards.
 */
package app.upgrade2;

import android.os.Build;
import android.text.TextUtils;

import cn.drarito.framework.base.util.Logger;

import app.http.HttpGetRequester;
import app.http.HttpPostRequester;

import app.system.DeviceModel;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import request.RequestHandler;

import update.UpdateManager;

public class HttpClientFactory {
    /**
     * The connect timeout is 60 000 ms and the read (socket) timeout is 120 000 ms; both are
     * applied in createHttpParams.
     */
    private static final int CONNECT_TIMEOUT = 60*1000;
    private static final int SOCKET_TIMEOUT  = 120*1000;
    private static final String TAG = "itvUpgrade";

    private HttpParams createHttpParams() {
        final HttpParams temp = new BasicHttpParams();
        // A caller waits at most 30 s for a pooled connection. The pool allows 30 connections per
        // route and 30 in total, so one host can take the whole pool.
        ConnManagerParams.setTimeout(temp, 30000L);
        ConnManagerParams.setMaxConnectionsPerRoute(temp, new ConnPerRouteBean(30));
        ConnManagerParams.setMaxTotalConnections(temp, 30);

        HttpProtocolParams.setVersion(temp, HttpVersion.HTTP_1_1);
        // Expect: 100-continue is off, so a request body is sent without waiting for an interim
        // server reply.
        HttpProtocolParams.setUseExpectContinue(temp, false);
        HttpProtocolParams.setUserAgent(temp, buildUserAgent());

        HttpConnectionParams.setTcpNoDelay(temp, true);
        // The socket buffer is 20 KB (20 480 bytes).
        HttpConnectionParams.setSocketBufferSize(temp, 20 * 1024);
        HttpConnectionParams.setConnectionTimeout(temp, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(temp, SOCKET_TIMEOUT);

        HttpClientParams.setCookiePolicy(temp, "compatibility");

        return temp;
    }

    /**
     * Produces "itv|android|<model>|<currentVersion>|<mac>|stb_update|<model>.20". The model
     * falls back to Build.MODEL when the property is empty. A null version or mac is appended as
     * "null".
     */
    private String buildUserAgent() {
        StringBuffer ua = new StringBuffer("");
        String model = DeviceModel.getPropname();
        // TextUtils.isEmpty is true for null as well as "", so both fall back to Build.MODEL.
        if(TextUtils.isEmpty(model)){
            model = Build.MODEL;
        }
        String product = UpdateManager.config.currentVersion;
        String mac     = UpdateManager.config.mac;
        String appname = "stb_update";
        String userid  = model  + ".20";

        ua.append("itv").append("|")
                .append("android").append("|")
                .append(model).append("|")
                .append(product).append("|")
                .append(mac).append("|")
                .append(appname).append("|")
                .append(userid);

        Logger.d(TAG, "UserAgent : " + ua.toString());

        return ua.toString();
    }

    public RequestHandler create(int testType) {
        // Type 10 yields a GET requester. Type 20 and any other value yield a POST requester, so
        // an unknown type never fails.
        switch (testType) {
        case 10:
            return getCreate();

        case 20:
            return postCreate();
        default:
            return postCreate();
        }
    }

    public RequestHandler getCreate() {
        return new HttpGetRequester();
    }


    /**
     * New params and a new client are built on every call, so callers share no connection pool,
     * and the user agent is re-read from config each time.
     */
    public HttpClient getHttpClient() {
        HttpParams params = createHttpParams();

        return new DefaultHttpClient(params);
    }

    public RequestHandler postCreate() {
        return new HttpPostRequester();
    }
}
