/*
 * Asks the EPG "ServerTime" endpoint for the server's time and may correct the local clock from
 * the reply before reporting success. In offline mode the result code and time are ignored, and
 * success is reported at once. A nonzero result code is only logged in debug builds and never
 * reaches the callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONObject;

import time.Clock;

public class ServerTimeRetrofitRequest extends AbsEpgRetrofitRequest {
    private boolean isOffline = false;

    public ServerTimeRetrofitRequest() {
    }

    @Override
    public String setPath() {
        return "ServerTime";
    }

    @Override
    public void onSuccess(JSONObject response) {

        Log.i("itvapp", "ServerTimeRequest onSuccess data =" + response.toString());
        int code = response.getIntValue("ResultCode");
        if (isOffline) {
            getCallback().success(this);
        } else if (code == 0) {
            String strNow = response.getString("ServerTime");
            // Long.valueOf throws NumberFormatException for a missing or non-numeric ServerTime,
            // and that exception leaves onSuccess before the callback runs.
            long longTime = Long.valueOf(strNow);
            // correct the clock if it is off by more than ten years or lags the server by over five minutes
            if (Math.abs(Clock.getTimeStampDiff()) > 10 * 365 * 24 * 60 * 60 || longTime > System.currentTimeMillis() / 1000 + 5 * 60) {
                // The ten-year bound is 315,360,000 seconds. With the clock within that bound, a
                // local 1,000,000 s and a server 1,000,400 s exceed the 300 s margin and correct
                // the clock, but a server at 1,000,200 s does not.
                Clock.correction(longTime);
            }
            getCallback().success(this);

        } else {
            if (DebugSwitch.isDebug())
                Log.i("itvapp", "ServerTimeRequest error code=" + code);
        }
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        if (DebugSwitch.isDebug())
            Log.i("itvapp", "ServerTimeRequest request fail");
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    public ServerTimeRetrofitRequest(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Does nothing, so this form of failure is dropped; only the one-argument onFailure forwards
     * to the base class.
     */
    @Override
    public void onFailure(Throwable e, String s) {
    }
}
