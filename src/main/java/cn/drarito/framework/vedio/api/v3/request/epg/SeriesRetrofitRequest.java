/*
 * Fetches the sub-episodes of one series by content id, sending it with limit "0" and skip "0" to
 * the "SubSeriesDetail" path. Each element of "SubSeriesDetails" becomes a VedioDetailInfo typed
 * LINK_VOD_CHILD, with its episode index from VolID and its subtitles from
 * SubtitleInfo.createFromJson. A non-zero ResultCode fails with an ItvException built with code
 * 651. Otherwise success is reported after parsing.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 点播分片
 *
 */
public class SeriesRetrofitRequest extends AbsEpgRetrofitRequest{

    private String id = null;
    /**
     * The list starts empty and non-null, and onSuccess only appends to it. A second successful
     * response on the same instance adds its episodes after the first response's episodes.
     */
    private List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

    /**
     * An empty id throws NullPointerException, so setParm can always send a non-empty "id".
     */
    public SeriesRetrofitRequest(String id) {
        super();
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public List<VedioDetailInfo> getList() {
        return this.list;
    }

    @Override
    public void onSuccess(JSONObject result) {

        int resultCode = result.getIntValue("ResultCode");
        if (0 != resultCode) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        // A missing SubSeriesDetails array is not an error: success is reported with an empty
        // list. Unlike search, there is no VideoType switch here, because every episode is typed
        // LINK_VOD_CHILD.
        JSONArray array = result.getJSONArray("SubSeriesDetails");
        if (null != array) {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject json = array.getJSONObject(i);
                VedioDetailInfo vedioInfo = new VedioDetailInfo();
                vedioInfo.setId(StringUtils.ignoreNull(json.getString("ContentID")));
                vedioInfo.setType(VedioType.LINK_VOD_CHILD);
                vedioInfo.setName(StringUtils.ignoreNull(json.getString("Name")));
                vedioInfo.setDesc(StringUtils.ignoreNull(json.getString("Desc")));
                vedioInfo.setIndex(json.getIntValue("VolID"));
                vedioInfo.setLength(json.getIntValue("Length"));
                vedioInfo.setForcedWatermark(json.getBoolean("IsForcedWatermark"));
                vedioInfo.setPassAuth(json.getIntValue("IsParentalControl") == 1 ? true : false);
                JSONArray subArray = json.getJSONArray("SubTitleDetails");
                List<SubtitleInfo> subInfo = SubtitleInfo.createFromJson(subArray);
                vedioInfo.setSubtitle(subInfo);
                this.list.add(vedioInfo);
            }
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("id", this.id);
        // These paging values are fixed and cannot be changed, unlike those of the search and
        // recommend requests.
        map.put("limit", "0");
        map.put("skip", "0");
        return map;
    }

    @Override
    public String setPath() {
        return "SubSeriesDetail";
    }
}
