/*
 * Registers a user name with the account-sync service by POSTing JSON. request builds a body of
 * the form {"PerSonalInfo":{"UserName":…}}, signs it with an AuthToken header equal to the MD5 of
 * domain, path and KEY, adds the ClientID header, and hands body and headers to the superclass
 * POST. onSuccess records the ResultCode from the reply for getResultCode and then reports
 * success.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import crypto.Md5Encoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;

/**
 * 手机超级用户注册
 */
public class MobileUserRegist extends AbsAaaRequest {

    private static final String KEY = "YOUR_REGISTER_KEY";// 注册验证KEY

    private static final String URL = "BossDataSyncService/UserAccount/Register";// 超级用户注册URL

    private Context ctx = null;

    private String domain = null;

    private String clientId = null;

    private String username = null;

    /**
     * Stays -1 until a reply has been parsed.
     */
    private int resultCode = -1;

    public MobileUserRegist(Context ctx, String domain, String clientId, String username) {
        super();
        this.ctx = ctx;
        this.domain = UrlUtils.fullDomain(domain);
        this.clientId = clientId;
        this.username = username;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void onFailure(Throwable e) {
        callback.failure(this, e);
    }

    @Override
    public void onSuccess(ResponseBody responseBody) {
        try {
            // Only an IOException while reading the body counts as a failure. Any ResultCode,
            // including an error code, ends in success, so the callback must check getResultCode.
            resultCode = JSON.parseObject(responseBody.string()).getInteger("ResultCode");
        } catch (IOException e) {
            e.printStackTrace();
            this.callback.failure(this, e);
            return;
        }
        this.callback.success(this);
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        this.callback = callback;
        // A null callback is replaced with EMPTY, so the later failure and success calls never
        // dereference null.
        if (callback == null) {
            this.callback = IRequest.RequestCallback.EMPTY;
        }
        // With no domain there is nowhere to send the request, so it fails at once with
        // UnknownHostException.
        if (StringUtils.isEmpty(setDomain())) {
            getCallback().failure(this, new UnknownHostException());
        } else {
            try {
                JSONObject root = new JSONObject();
                JSONObject userName = new JSONObject();
                userName.put("UserName", this.username);
                root.put("PerSonalInfo", userName);
                byte[] data = root.toString().getBytes("UTF-8");
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
                // 构造验证参数
                Header authToken = new BasicHeader("AuthToken", Md5Encoder.MD5Encode(setDomain() + URL + KEY));
                Header clientID = new BasicHeader("ClientID", this.clientId);
                Map<String, String> headers = new HashMap<String, String>(2);
                // The token is computed from setDomain() + URL + KEY, so it changes whenever the
                // domain given to the constructor changes.
                headers.put("AuthToken", Md5Encoder.MD5Encode(setDomain() + URL + KEY));
                headers.put("ClientID", this.clientId);
                super.doPOSTRequest(headers, body);
            } catch (Exception e1) {
                if (DebugSwitch.isDebug()) {
                    Log.e(MobileUserRegist.class.getSimpleName(), e1.getMessage(), e1);
                }
                // Any error while building the body or headers reaches the callback instead of
                // escaping request.
                getCallback().failure(this, e1);
            }
        }
    }

    @Override
    public String setDomain() {
        return domain;
    }

    @Override
    public String setPath() {
        return URL;
    }
}
