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
 * 类描述：(获取心跳间隔、心跳地址、注册地址等参数)
 */

public class GetParaRequest extends AbsAaaRequest{

    private String heUrl;
    private String registerUrl;
    private String tid;
    private int pollingNum;
    private int pollingInterval;

    private String domain = null;

    public GetParaRequest(String domain,String tid){
        this.domain = domain;
        this.tid = tid;
    }

    @Override
    public String setDomain() {

        return "http://" + domain + "/";
    }

    @Override
    public String setPath() {
        return "GetPara.ashx";
    }

    public String getHeUrl() {
        return heUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public int getPollingNum() {
        return pollingNum;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public String getTid() {
        return tid;
    }

    /**
     * For example, {Tid=t1, lg=en} gives "Tid=t1&lg=en&", which is trimmed to "Tid=t1&lg=en"
     * before encryption. The method returns null only when the map is empty or UTF-8 encoding
     * throws.
     */
    @Override
    public String buildRequestUrl() {
        String domain =setDomain();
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
                    // Line breaks inserted by Base64.DEFAULT are stripped so the data value stays
                    // on one line.
                    param = Base64.encodeToString(param.getBytes("UTF-8"), Base64.DEFAULT);
                    param = param.replace("\r", "");
                    param = param.replace("\n", "");
                    param = param.trim();
                    return domain + setPath() + "?data=" +param;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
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
        // Without an ErrorInfo block, the code is taken as 0 and the reply is accepted.
        int errCode = errorInfo != null ? errorInfo.getIntValue("ErrorCode") : 0;
        String errMsg = errorInfo != null ? errorInfo.getString("ErrorMsg") : null;
        if (errCode != 0) {
            getCallback().failure(this, new IllegalAccessException(errorInfo.getString("ErrorCode")));
            return;
        }
        // The reply's Tid replaces the constructor's, so afterwards getTid() returns the server
        // value, or null if the reply omits it. If PollingNum or PollingInterval is absent,
        // getIntValue reads it as 0.
        tid = data.getString("Tid");
        heUrl = data.getString("GetHEUrl");//下发心跳地址
        registerUrl = data.getString("RegisterUrl");//注册地址
        pollingNum = data.getIntValue("PollingNum");//重试次数
        pollingInterval = data.getIntValue("PollingInterval");//重试间隔

        getCallback().success(this);

    }

}
