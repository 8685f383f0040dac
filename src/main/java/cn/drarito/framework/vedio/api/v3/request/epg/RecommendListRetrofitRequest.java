/*
 * Fetches up to a page of recommended items related to one content id and turns each "VideoList"
 * entry into a VedioDetailInfo. The "id", "limit" and "skip" parameters come from the fields, so
 * by default the request asks for four items starting at offset 0. The parsed items are read back
 * through getList once the callback's success fires.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 推荐列表
 *
 */
public class RecommendListRetrofitRequest extends AbsEpgRetrofitRequest{

    /**
     * This stays null until a response with a non-empty VideoList arrives. An absent or empty list
     * still reports success, so callers must handle getList returning null.
     */
    private List<VedioDetailInfo> list = null;

    /**
     * These values are kept as strings because setParm puts them into the parameter map unchanged.
     * The setters below only take effect if they are called before the parameters are built.
     */
    private String _contentId = null;
    private String _limit = "4";
    private String _skip = "0";

    public RecommendListRetrofitRequest(String contentId){
        super();
        _contentId = contentId;
        _limit = "4";
        _skip = "0";
    }

    public List<VedioDetailInfo> getList() {
        return list;
    }

    /**
     * A non-zero ResultCode fails with an ItvException built with code 651. Otherwise the method
     * parses each entry, and a JSONException or an unknown VideoType fails the whole request.
     * Success is reported only after every entry is parsed.
     */
    @Override
    public void onSuccess(JSONObject result) {

        int resultCode = result.getIntValue("ResultCode");
        if (0 != resultCode) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        try {
            JSONArray array = result.getJSONArray("VideoList");
            if (null != array) {
                int iSize = array.size();
                if (0 >= iSize) {
                    getCallback().success(this);
                    return;
                }

                // The list is assigned before the loop runs. If an entry throws part-way through,
                // getList still returns the entries parsed before it, even though the callback
                // gets a failure.
                this.list = new ArrayList<VedioDetailInfo>();
                for (int i = 0; i < iSize; ++i) {

                    JSONObject json = array.getJSONObject(i);

                    VedioDetailInfo vedioInfo = new VedioDetailInfo();
                    vedioInfo.setId(StringUtils.ignoreNull(json.getString("ContentID")));
                    vedioInfo.setName(StringUtils.ignoreNull(json.getString("Name")));
                    // fastjson's getIntValue returns 0 for a missing key, so an entry without
                    // VideoType, Rating or Length gets 0. For VideoType, 0 means VOD.
                    vedioInfo.setRating(json.getIntValue("Rating"));
                    vedioInfo.setImageUrl(StringUtils.ignoreNull(json.getString("ImageURI")));
                    vedioInfo.setDesc(StringUtils.ignoreNull(json.getString("Desc")));
                    vedioInfo.setPassAuth(json.getIntValue("IsParentalControl") == 1 ? true : false);
                    vedioInfo.setLength(json.getIntValue("Length"));
                    vedioInfo.setPassAuth(json.getIntValue("IsParentalControl") == 1 ? true : false);


                    // VideoType 0 and 2 both map to VOD here and 1 maps to LINK_VOD. Any other
                    // value throws IllegalAccessError, which is reported as a failure.
                    int videotype = json.getIntValue("VideoType");
                    switch (videotype) {
                        case 0:
                            vedioInfo.setType(VedioType.VOD);
                            break;
                        case 1:
                            vedioInfo.setType(VedioType.LINK_VOD);
                            break;
                        case 2:
                            vedioInfo.setType(VedioType.VOD);
                            break;
                        default:
                            throw new IllegalAccessError("IllegalAccess VideoType!!!");
                    }
                    list.add(vedioInfo);
                }
            }
        } catch (JSONException ex) {
            getCallback().failure(this, ex);
            return;
        } catch (IllegalAccessError err) {
            getCallback().failure(this, new JSONException(err.getMessage(), err));
            return;
        }
        getCallback().success(this);
    }

    /**
     * The base parameters are extended rather than replaced, so anything the parent class adds is
     * sent along with id, limit and skip.
     */
    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("id", _contentId);
        map.put("limit", _limit);
        map.put("skip", _skip);
        return map;
    }

    public void set_limit(String _limit) {
        this._limit = _limit;
    }

    public void set_skip(String _skip) {
        this._skip = _skip;
    }

    @Override
    public String setPath() {
        return "RecommendList";
    }
}
