/*
 * Fetches the network area type, but only while the class-wide needRequest flag is set. That flag
 * is shared by every instance and starts false, so setNeedRequest(true) must be called before a
 * request is sent. A successful reply stores NetAreaType and clears the flag, so later requests
 * are skipped. A non-zero ResultCode sets the flag again and reports error 651.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

public class NetAreaRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Static, so one success stops the network area lookup for all later instances until something
     * sets it back to true.
     */
    private static boolean needRequest;
    private int netAreaType;

    public static boolean needRequest() {
        return needRequest;
    }

    public static void setNeedRequest(boolean needRequest) {
        NetAreaRetrofitRequest.needRequest = needRequest;
    }

    public int getNetAreaType() {
        return netAreaType;
    }

    @Override
    public void onSuccess(JSONObject o) {
        super.onSuccess(o);
        int ret = o.getIntValue("ResultCode");
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            needRequest = true;
            getCallback().failure(this, ae);
            return;
        }
        netAreaType = o.getIntValue("NetAreaType");
        needRequest = false;
        getCallback().success(this);
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        // When the flag is false nothing is sent and the callback is never invoked, so callers
        // cannot wait on it in that case.
        if (needRequest) {
            super.request(callback);
        }
    }

    @Override
    public String setPath() {
        return "NetArea";
    }
}
