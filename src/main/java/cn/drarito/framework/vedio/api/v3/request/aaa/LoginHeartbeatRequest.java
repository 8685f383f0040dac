/*
 * Sends a login-status heartbeat to HLoginStatusHeartbeat.ashx to keep the user token alive and
 * refresh it. request() refuses to send when the stored token is empty, "ANONYMOUS", or shorter
 * than ten characters. That check also ensures getCheckNum() can read the token's last ten
 * characters. The reply updates the token and its lifetime and turns the UserAccount block into a
 * UserAccount object. Its level and type are written to ItvContext before success is reported.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserAccount;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class LoginHeartbeatRequest extends AbsAaaRequest {

    private String token = null;
    /**
     * Stays -1 until a successful reply has been parsed.
     */
    private int tokenSeconds = -1;
    private UserAccount userAccount;

    /**
     * The check number is 12315 plus the char codes of the token's last ten characters; for
     * example, ten '0' characters (code 48) give 12315 + 480 = 12795.
     */
    private String getCheckNum() {

        int nmLength = 10;
        String str = ItvContext.getToken();
        int start = str.length() - nmLength;
        char[] dest = new char[nmLength];

        str.getChars(start, str.length(), dest, 0);

        int totalSeed = 12315;
        for (char c : dest) {
            totalSeed = totalSeed + c;
        }
        return String.valueOf(totalSeed);

    }


    public int getTokenSeconds() {
        return tokenSeconds;
    }

    public String getToken() {
        return token;
    }


    @Override
    public String setPath() {
        return "HLoginStatusHeartbeat.ashx";
    }


    @Override
    public Map<String, String> setParm() {

        Map<String, String> xmlVariables = super.setParm();

        xmlVariables.put("UserToken", ItvContext.getToken());
        xmlVariables.put("CheckNum", getCheckNum());

        return xmlVariables;

    }

    @Override
    public void onSuccess(JSONObject data) {

        JSONObject errorInfo = data.getJSONObject("ErrorInfo");
        if (errorInfo != null) {
            int errCode = errorInfo.getIntValue("ErrorCode");
            if (errCode != 0) {

                // On an error code, the reply's token, if present, is still kept before failure is
                // reported. The code string is parsed as an integer and used for both ItvException
                // arguments.
                String errorCode = errorInfo.getString("ErrorCode");
                JSONObject tokenList = data.getJSONObject("TokenList");
                if (tokenList != null) {
                    token = StringUtils.ignoreNull(tokenList.getString("UserToken"));
                }
                getCallback().failure(LoginHeartbeatRequest.this, new ItvException(Integer.parseInt(errorCode), Integer.parseInt(errorCode)));
                return;
            }
        }
        // Any missing block or unparsable number in this part, such as no TokenList, no
        // UserAccount, or a non-numeric ExpireAfterSeconds, ends in a failure callback that wraps
        // the exception.
        try {

            JSONObject tokenList = data.getJSONObject("TokenList");
            if (tokenList != null) {
                Log.i("itvapp", "LoginHeartbeatRequest onSuccess tokenList received");
            }
            token = StringUtils.ignoreNull(tokenList.getString("UserToken"));
            tokenSeconds = Integer.parseInt(StringUtils.ignoreNull(tokenList.getString("ExpireAfterSeconds")));

            // An empty token is turned into a failure by throwing into the catch below.
            if (StringUtils.isEmpty(token)) {
                throw new NullPointerException("User token is null");
            }


            JSONObject userAccountJson = data.getJSONObject("UserAccount");

            userAccount = userAccountJson.toJavaObject(UserAccount.class);

            ItvContext.setParm("cn.drarito.api.config.auth.USER_LEVEL", String.valueOf(userAccount.UserLevel));
            ItvContext.setParm("cn.drarito.api.config.auth.USER_TYPE", String.valueOf(userAccount.UserType));
            getCallback().success(LoginHeartbeatRequest.this);
        } catch (Exception e) {
            getCallback().failure(LoginHeartbeatRequest.this, new Exception(e));
        }

    }

    @Override
    public void request(final RequestCallback callback) {

        String token = ItvContext.getToken();
        // The request is rejected before any network call. The callback argument is used directly
        // because it has not been stored yet.
        if (StringUtils.isEmpty(token) || "ANONYMOUS".equals(token) || token.length() < 10) {
            callback.failure(LoginHeartbeatRequest.this, new Exception("user token error"));
            return;
        }
        super.request(callback);

    }

}
