/*
 * Logs a user in to, or out of, the AAA server through HAuthenticate.ashx and records the returned
 * user token. setParm() adds the user id and a 3DES authenticator to the parent's parameters, plus
 * Action and UserToken when setLogout() was called beforehand. On a login reply, onSuccess writes
 * the token, its lifetime and the heartbeat interval into the ctx map passed to the constructor.
 * That same map also supplies the AAA domain, so the caller sees the results in its own map.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import crypto.Md5Encoder;
import crypto.TripleDesCodec;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class AuthenticateRequest extends AbsAaaRequest {

    private String username = null;
    private String password = null;
    private String key = null;
    private Map<String, String> ctx = null;
    private boolean isLogout = false;
    private String token;

    /**
     * onSuccess writes into ctx, so the caller's map is changed in place. key is the init key
     * embedded in the authenticator.
     */
    public AuthenticateRequest(Map<String, String> ctx, String key, String username, String password) {
        this.ctx = ctx;
        this.username = username;
        this.password = password;
        this.key = key;
    }

    /**
     * The plaintext is username$platform$initKey$mac$username, encrypted in ECB mode using the
     * first 24 characters of the password's MD5 string as the key. For example, user "u1", pt "1",
     * key "k" and mac "m" give "u1$1$k$m$u1".
     */
    private String getLoginToken() {

        String um = username;
        String platformType = VideoSdk.getPt();
        String initKey = key;
        String mac = NetUtil.getMac();
        String uiName = username;


        String md5Password = Md5Encoder.MD5Encode(password);
        md5Password = md5Password.substring(0, 24);

        String enToken = um + "$" +
                platformType + "$" +
                initKey + "$" +
                mac + "$" +
                uiName;

        String authenticator = TripleDesCodec.encodeECB(md5Password, enToken);

        return authenticator;

    }

    @Override
    public void onSuccess(JSONObject  data) {

        // A logout reply is not parsed: any reply that reaches this point counts as success.
        if (isLogout) {
            getCallback().success(this);
            return;
        }

        // A nonzero ErrorCode fails the request, with the code as the exception message; a missing
        // ErrorInfo block is not an error by itself.
        JSONObject errorInfo = data.getJSONObject("ErrorInfo");
        if (errorInfo != null) {
            int errCode = errorInfo.getIntValue("ErrorCode");
            if (errCode != 0) {
                getCallback().failure(this, new IllegalAccessException(errorInfo.getString("ErrorCode")));
                return;
            }
        }

        JSONObject tokenList = data.getJSONObject("TokenList");
        if (tokenList == null) {
            getCallback().failure(this, new IllegalAccessException("TokenList missing"));
            return;
        }
        if (tokenList != null) {

            Log.i("itvapp", "HAuthenticate tokenList received");
        }
        // Stored under the same key names that other requests in this package pass to
        // ItvContext.getParm, such as the USER_TOKEN key.
        ctx.put("cn.drarito.api.config.auth.USER_TOKEN", StringUtils.ignoreNull(tokenList.getString("UserToken")));
        ctx.put("cn.drarito.api.config.auth.USER_TOKEN_SECONDS", StringUtils.ignoreNull(tokenList.getString("ExpireAfterSeconds")));
        ctx.put("cn.drarito.api.config.parm.USERTOKEN_HEART_INTERVAL", StringUtils.ignoreNull(tokenList.getString("HeartInterval")));

        getCallback().success(this);

    }

    @Override
    public String setPath() {
        return "HAuthenticate.ashx";
    }

    @Override
    public String setDomain() {
        return ctx.get("cn.drarito.api.config.domain.AAA");
    }

    /**
     * Must be called before request(): setParm() reads isLogout and token when the URL is built,
     * and onSuccess then skips parsing.
     */
    public void setLogout(String token) {
        this.isLogout = true;
        this.token = token;
    }

    @Override
    public Map<String, String> setParm() {

        Map<String, String> xmlVariables = super.setParm();


        xmlVariables.put("userid", username);
        // The Authenticator is sent for logout too, so username, password and key must still be
        // set.
        xmlVariables.put("Authenticator", getLoginToken());

        if (isLogout) {
            xmlVariables.put("Action", "Logout");
            xmlVariables.put("UserToken", token);
        }

        return xmlVariables;

    }

}
