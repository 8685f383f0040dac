/*
 * Requests the like and unlike counts for the content id given at construction and keeps them in a
 * LikeInfo. A non-zero ResultCode is reported as error 651 with that code; otherwise getLikeData
 * can be read once the success callback has run.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.LikeInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class GetLikeRetrofitRequest extends AbsEpgRetrofitRequest {

    private String id = null;
    private LikeInfo likeInfo;

    public GetLikeRetrofitRequest(String id) {
        this.id = id;
    }

    public LikeInfo getLikeData() {
        return likeInfo;
    }

    @Override
    public void onSuccess(JSONObject o) {
        int ret = o.getIntValue("ResultCode");
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            getCallback().failure(this, ae);
            return;
        }

        // Both counts are read from the nested LikeStat object; a count missing there reads as 0
        // through getIntValue.
        JSONObject likeStat = o.getJSONObject("LikeStat");

        // A fresh LikeInfo is made on each success, so earlier counts from the same request object
        // are replaced rather than merged.
        likeInfo = new LikeInfo();

        likeInfo.setLikeCount(likeStat.getIntValue("LikeCount"));

        likeInfo.setUnLikeCount(likeStat.getIntValue("UnLikeCount"));

        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        parms.put("id", id);
        return parms;
    }

    @Override
    public String setPath() {
        return "GetLike";
    }
}
