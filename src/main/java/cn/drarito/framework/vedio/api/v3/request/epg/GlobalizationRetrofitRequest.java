/*
 * Fetches the globalization data from the Globalization endpoint, optionally for the language
 * passed to the constructor, and keeps the whole successful response object. getGlobalization
 * returns null until a successful response arrives.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class GlobalizationRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Holds the constructor's language argument; it is sent as the ver parameter.
     */
    private String ver = null;
    private JSONObject globalization;

    public GlobalizationRetrofitRequest(String language) {
        this.ver = language;
    }

    public JSONObject getGlobalization() {
        return globalization;
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
    }

    @Override
    public void onFailure(Throwable e, String msg) {

    }

    @Override
    public void onSuccess(JSONObject o) {
        // A null body or a non-zero ResultCode is reported as a failure. Only a
        // successful response is kept, and it is kept whole.
        super.onSuccess(o);
        if (null == o || o.getIntValue("ResultCode") != 0) {
            getCallback().failure(this, new IllegalStateException(null == o ? "Empty response"
                    : "ResultCode " + o.getIntValue("ResultCode")));
            return;
        }
        globalization = o;
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        // An empty or null language sends no ver parameter at all, rather than an empty one.
        if (!StringUtils.isEmpty(ver)) {
            parms.put("ver", ver);
        }
        return parms;
    }


    @Override
    public String setPath() {
        return "Globalization";
    }

}
