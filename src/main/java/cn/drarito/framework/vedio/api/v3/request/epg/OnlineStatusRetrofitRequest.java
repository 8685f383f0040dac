/*
 * Reports playback and online statistics to the report domain instead of the regular EPG domain.
 * Every measurement is copied from the OnlineStatusBean given at construction into query
 * parameters. The reply is only checked for ResultCode: zero means success, and anything else is
 * error 651 carrying that code. No response data is kept.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Random;

public class OnlineStatusRetrofitRequest extends AbsEpgRetrofitRequest {
    private OnlineStatusBean onlineStatusBean;
    /**
     * Per-instance generator that supplies a fresh random parameter each time setParm runs.
     */
    private Random random = new Random();

    public OnlineStatusRetrofitRequest(OnlineStatusBean onlineStatusBean) {
        this.onlineStatusBean = onlineStatusBean;
    }

    @Override
    public void onSuccess(JSONObject o) {
        int ret = o.getIntValue("ResultCode");
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            getCallback().failure(this, ae);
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
        Map<String, String> parms = super.setParm();
        // With a null bean only the base parameters are sent.
        if (onlineStatusBean != null) {
            int ps = onlineStatusBean.getPs();
            // The ds value is sent only when ps is 0; ps itself is always sent further down.
            if (ps == 0) {
                parms.put("ds", String.valueOf(onlineStatusBean.getDs()));
            }
            // The mac parameter carries VideoSdk.platformTag, not a value taken from the bean.
            parms.put("mac", VideoSdk.platformTag);
            parms.put("us", String.valueOf(onlineStatusBean.getUs()));
            parms.put("mins", String.valueOf(onlineStatusBean.getMinSpeed()));
            parms.put("maxs", String.valueOf(onlineStatusBean.getMaxSpeed()));
            parms.put("traffic", String.valueOf(onlineStatusBean.getDownloadBytes()));
            parms.put("domain", onlineStatusBean.getDomain());
            parms.put("st", onlineStatusBean.getSt());
            parms.put("ps", String.valueOf(ps));
            // A new random number per call makes each report URL differ even when all measurements
            // are the same.
            parms.put("random", String.valueOf(random.nextInt()));
            parms.put("pid", onlineStatusBean.getPid());
            parms.put("rate", String.valueOf(onlineStatusBean.getRate()));
            parms.put("lr", onlineStatusBean.getLr());
            parms.put("maxlr", onlineStatusBean.getMaxlr());
            parms.put("avglr", onlineStatusBean.getAvglr());
            parms.put("dmult", onlineStatusBean.getDmult() + "");
            //scnid 内容场景id，无则不填
            if (onlineStatusBean.getSceneId() > 0) {
                parms.put("scnid", String.valueOf(onlineStatusBean.getSceneId()));
            }
            //连接时间
            parms.put("C", String.valueOf(onlineStatusBean.getConnectTime()));
            //首字节下载时间
            parms.put("F", String.valueOf(onlineStatusBean.getFirstByteTime()));
            //DNS解析时间
            parms.put("D", String.valueOf(onlineStatusBean.getDnsTime()));

        }
        return parms;
    }

    @Override
    public String setPath() {
        return "onlineStatus";
    }
}
