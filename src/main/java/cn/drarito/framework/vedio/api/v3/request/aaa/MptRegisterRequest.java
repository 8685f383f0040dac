/*
 * Registers a phone number at a URL given by the caller and, on success, keeps the login name and
 * the decrypted password the server returns. buildRequestUrl appends a Base64 data parameter
 * carrying an order token, the platform and the device type, unless the URL already contains data
 * or mcid. onSuccess checks ErrorInfo, then either stores the credentials and reports success or
 * reports an ItvException carrying the server's code and message.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import crypto.TripleDesCodec;
import crypto.Base64Util;

import app.util2.UrlUtils;

/**
 * 注册
 */
public class MptRegisterRequest extends AbsRetrofitRequest {

    private String url = null;//原始接口地址

    private String phoneNumber = null;//手机号

    private String password = null;

    private String userName = null;

    public MptRegisterRequest(String url, String phoneNumber) {
        this.url = url;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String buildRequestUrl() {
        // Any occurrence of "data" in the URL counts as already built, and the URL is returned as
        // is. A URL that contains "mcid" but not "data" is also returned unchanged.
        if (!url.contains("data")) {
            StringBuilder sb = new StringBuilder(url);
            try {
                if (!url.contains("mcid")) {
                    //连接参数
                    Logger.d("itvapp.Request", "append mcid... params");
                    // Picks the separator so the new parameter joins any existing query: a URL
                    // with no '?' gets "?data=…", and one with a query gets "&data=…".
                    if (url.contains("?")) {
                        sb.append("&");
                    } else {
                        sb.append("?");
                    }
                    final StringBuilder data = new StringBuilder();
                    data.append("ukey=").append(TripleDesCodec.createOrderToken(VideoSdk.getDevice(), null, null, phoneNumber)).append("&pt=")
                            .append(VideoSdk.getPt()).append("&dt=").append(VideoSdk.getDeviceType());
                    String dataResult = Base64Util.encodeToString(data.toString().getBytes("UTF-8"), 0);
                    // Removes any line breaks the encoder inserts, so the parameter stays on one
                    // URL line.
                    dataResult = dataResult.replace("\r", "").replace("\n", "").trim();
                    sb.append("data=").append(dataResult);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return sb.toString();
        } else {
            return url;
        }
    }

    public String getMSISDN() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public void onSuccess(JSONObject resultJsonObject) {
        super.onSuccess(resultJsonObject);
        // A null result leads to no callback at all.
        if (resultJsonObject != null) {
            JSONObject errorInfo = resultJsonObject.getJSONObject("ErrorInfo");
            // A missing ErrorInfo gives code -1 and a null message, so the failure branch runs
            // with an ItvException built from 657 and -1.
            final int errorCode = errorInfo != null ? errorInfo.getIntValue("ErrorCode") : -1;
            final String erroMsg = errorInfo != null ? errorInfo.getString("ErrorMsg") : null;
            if (errorInfo != null && errorCode == 0) {
                this.userName = resultJsonObject.getString("UserName");// 登录名
                // Pwd is decrypted with TripleDesCodec.decodeECB, using the key from
                // AESCoder.create_AAA_Login_KEY, before it is kept.
                this.password = TripleDesCodec.decodeECB(AESCoder.create_AAA_Login_KEY(), resultJsonObject.getString("Pwd"));
                this.getCallback().success(this);
            } else {

                ItvException itvE = new ItvException(657, errorCode);
                itvE.setServerErrorMessage(erroMsg);
                this.getCallback().failure(this, itvE);
            }
        }
    }

    @Override
    public String setDomain() {
        return UrlUtils.getFullDomain(url);
    }

    @Override
    public Map<String, String> setParm() {
        return super.setParm();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String setPath() {
        // Returns the class name, MptRegisterRequest, as the path.
        return getClass().getSimpleName();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
