/*
 * Asks the AAA server's GetMSISDN.ashx for the phone number tied to a Tid. Instead of plain query
 * parameters, buildRequestUrl() joins the parent's parameters plus Tid into one key=value string,
 * 3DES-encrypts it, and sends it Base64-encoded as the single data parameter. onSuccess reports
 * failure for a nonzero ErrorInfo code; otherwise it stores MSISDN for getMSISDN() and reports
 * success.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Base64;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import crypto.TripleDesCodec;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 类描述：(获取电话号码)
 */

public class GetMSISDNRequest extends AbsAaaRequest {


    private String tid = null;
    private String MSISDN;

    public GetMSISDNRequest(String tid){
        this.tid = tid;
    }

    @Override
    public String setPath() {
        return "GetMSISDN.ashx";
    }

    public String getMSISDN() {
        return MSISDN;
    }

    /**
     * For example, {Tid=7, pt=1} becomes "Tid=7&pt=1&", is trimmed to "Tid=7&pt=1", and is then
     * encrypted and encoded. The entry order follows the map's iteration order.
     */
    @Override
    public String buildRequestUrl() {

        String domain = setDomain();
        Map<String,String> m = setParm();

        StringBuilder str = new StringBuilder();
        Set<Map.Entry<String, String>> sets = m.entrySet();
        for (Map.Entry<String, String> entry : sets) {
            str.append(entry.getKey());
            str.append("=");
            str.append(entry.getValue());
            str.append("&");
        }

        String param = str.toString();
        if (!StringUtils.isEmpty(param)) {
            if (param.endsWith("&")) {
                try {
                    param = TripleDesCodec.encodeECB(param.substring(0, param.length() - 1));
                    param = Base64.encodeToString(param.getBytes("UTF-8"), Base64.DEFAULT);
                    // Android's Base64.DEFAULT wraps long output with line breaks, which are
                    // removed here so the value stays on one line in the URL.
                    param = param.replace("\r", "");
                    param = param.replace("\n", "");
                    param = param.trim();
                    return domain + setPath() + "?data=" +param;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the map is empty or UTF-8 encoding throws; the caller then gets a null
        // URL.
        return null;
    }


    @Override
    public Map<String, String> setParm() {

        Map<String, String> xmlVariables = super.setParm();
        xmlVariables.put("Tid", tid);
        return xmlVariables;
    }

    @Override
    public void onSuccess(JSONObject data) {
        super.onSuccess(data);
        if (data == null) {
            return;
        }
        JSONObject errorInfo = data.getJSONObject("ErrorInfo");
        // A missing ErrorInfo block counts as code 0, which means success.
        int errCode = errorInfo != null ? errorInfo.getIntValue("ErrorCode") : 0;
        String errMsg = errorInfo != null ? errorInfo.getString("ErrorMsg") : null;
        if (errCode != 0) {
            getCallback().failure(this, new IllegalAccessException(errorInfo.getString("ErrorCode")));
            return;
        }
        String tid = data.getString("Tid");
        MSISDN = data.getString("MSISDN");//手机号
        getCallback().success(this);

    }
}
