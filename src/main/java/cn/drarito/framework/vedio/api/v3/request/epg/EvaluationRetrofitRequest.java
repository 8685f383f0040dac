/*
 * Sends a like or unlike for one content id to the likeOn path and reports the outcome through the
 * callback. The constructor's id and action become the "id" and "action" parameters, and onSuccess
 * turns any non-zero ResultCode into an ItvException.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class EvaluationRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * toString returns the lowercase wire value, "like" or "unlike", which setParm sends as the
     * action.
     */
    public enum EvaluationAction {
        LIKE("like"),
        UNLIKE("unlike");

        private String action;

        EvaluationAction(String action) {
            this.action = action;
        }

        @Override
        public String toString() {
            return action;
        }
    }

    private String contentId;
    private EvaluationAction action;

    public EvaluationRetrofitRequest(String contentId, EvaluationAction action) {
        this.contentId = contentId;
        this.action = action;
    }

    @Override
    public void onSuccess(JSONObject json) {
        int resultCode = json.getIntValue("ResultCode");
        if (resultCode != 0) {
            // The server's ResultCode is passed along with getErrorHeader; an absent ResultCode
            // reads as 0 and counts as success.
            ItvException exception = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, exception);
            return;
        }
        getCallback().success(this);
    }

    @Override
    public String setPath() {
        return "likeOn";
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        parms.put("id", contentId);
        parms.put("action", action.toString());
        return parms;
    }
}
