/*
 * Fetches the subtitles of one content id from the "Subtitle" path, adding the id to the base
 * request parameters. On result code 0 it parses "SubtitleList" into SubtitleInfo objects kept for
 * getList, then reports success. A parse exception sets the list to null but still reports
 * success. A nonzero code becomes a 651 ItvException sent to failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.mobile.tv.utils.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class SubtitleRetrofitRequest extends AbsEpgRetrofitRequest {
    private String id = null;

    private List<SubtitleInfo> subtitleList = null;

    public SubtitleRetrofitRequest(String id) {
        this.id = id;
        // The id is stored first, but the constructor still throws when StringUtils reports it
        // empty, so no request is built for an empty id.
        if (StringUtils.isEmpty(id)) throw new NullPointerException();
    }

    @Override
    public String setPath() {
        return "Subtitle";
    }

    /**
     * Null until a successful reply has parsed, and also null after a parse failure, so callers
     * must check it even after success.
     */
    public List<SubtitleInfo> getList() {
        return subtitleList;
    }

    @Override
    public  void onSuccess(JSONObject jsonObject) {
        int resultCode = jsonObject.getIntValue("ResultCode");
        if (resultCode != 0) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
        } else {
            try {
                JSONArray subtitleArray = jsonObject.getJSONArray("SubtitleList");
                this.subtitleList = SubtitleInfo.createFromJson(subtitleArray);
            } catch (Exception e) {
                // ignore
                this.subtitleList = null;
            }
            getCallback().success(this);
        }
    }


    @Override
    public Map<String, String> setParm() {
        Map<String, String> pamas = super.setParm();
        // Mutates and returns the map from the base class, adding the content id under "id".
        pamas.put("id", id);
        return pamas;
    }
}
