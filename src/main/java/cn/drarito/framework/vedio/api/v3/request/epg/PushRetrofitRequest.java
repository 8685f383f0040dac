/*
 * Builds a report request that sends a content id and an action string, either "Push" or "Pull",
 * to the "push" path on the report domain from ItvContext. The response's ResultCode decides the
 * outcome: 0 reports success to the callback, and any other value reports an ItvException built
 * with code 651 and the server's result code.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 上报
 *
 */
public class PushRetrofitRequest extends AbsEpgRetrofitRequest{

    public enum PushAction{
        PUSH("Push"),
        PULL("Pull");
        public String sAction;

        PushAction(String action){
            sAction = action;
        }
    }
    private String cid;
    private String action;

    /**
     * Only the enum's string form is stored, because setParm sends it as the "action" parameter.
     * Passing a null action throws NullPointerException here.
     */
    public PushRetrofitRequest(String cid,PushAction action) {
        this.cid = cid;
        this.action = action.sAction;

    }

    @Override
    public void onSuccess(JSONObject result) {
        int resultCode = result.getIntValue("ResultCode");
        if (0 != resultCode) {
            ItvException ie = ItvException
                    .createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }
        getCallback().success(this);

    }

    @Override
    public String setDomain() {
        return ItvContext.getReportDomain();
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("cid", cid);
        map.put("action", action);
        return map;
    }

    @Override
    public String setPath() {
        return "push";
    }
}
