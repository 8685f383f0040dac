/*
 * Runs a keyword search and turns each "VideoList" entry into a VedioDetailInfo, including its
 * watermark, fingerprint and encryption flags. The parameters send kt, limit, skip and, when a
 * keyword was given, the URL-encoded keyword. Parsing follows the same result-code and VideoType
 * handling as the recommend request, and the parsed list is read back through getList after
 * success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.text.TextUtils;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 *
 * 功    能：搜索
 *
 */
public class SearchRetrofitRequest extends AbsEpgRetrofitRequest {

    private List<VedioDetailInfo> list = null;

    /**
     * Limit and skip stay 0 unless the four-argument constructor is used. The initial value of _kt
     * never survives, because every constructor assigns it.
     */
    private int _limit = 0;
    private int _skip = 0;
    private int _kt = 1;
    private String _k;

    /**
     * An empty or null keyword leaves _k null, which is what makes setParm leave out the "k"
     * parameter.
     */
    public SearchRetrofitRequest(String k, int kt){
        super();
        if (!TextUtils.isEmpty(k)) {
            _k = k;
        }
        _kt = kt;
    }

    /**
     * Delegates the keyword and kt handling to the two-argument constructor, then adds paging.
     */
    public SearchRetrofitRequest(String k, int limit, int skip, int kt){
        this(k, kt);
        _limit = limit;
        _skip = skip;
    }

    public List<VedioDetailInfo> getList() {
        return list;
    }

    @Override
    public void onSuccess(JSONObject result) {

        int resultCode = result.getIntValue("ResultCode");
        if (0 != resultCode) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        // An absent or empty VideoList reports success with list still null. Otherwise the list is
        // assigned before parsing, so if a later entry fails, the entries before it remain
        // readable.
        try {
            JSONArray array = result.getJSONArray("VideoList");
            if (null != array) {
                int iSize = array.size();
                if (0 >= iSize) {
                    getCallback().success(this);
                    return;
                }

                this.list = new ArrayList<VedioDetailInfo>();
                for (int i = 0; i < iSize; ++i) {

                    JSONObject json = array.getJSONObject(i);
                    VedioDetailInfo vedioInfo = new VedioDetailInfo();
                    vedioInfo.setId(StringUtils.ignoreNull(json.getString("ContentID")));
                    vedioInfo.setName(StringUtils.ignoreNull(json.getString("Name")));
                    vedioInfo.setRating(json.getIntValue("Rating"));
                    vedioInfo.setForcedWatermark(json.getBoolean("IsForcedWatermark"));

                    vedioInfo.setImageUrl(StringUtils.ignoreNull(json.getString("ImageURI")));
                    vedioInfo.setDesc(StringUtils.ignoreNull(json.getString("Desc")));
                    vedioInfo.setLength(json.getIntValue("Length"));
                    vedioInfo.setPassAuth(json.getIntValue("IsParentalControl") == 1 ? true : false);
                    vedioInfo.setFingerprint(json.getIntValue("IsFingerprint") == 1 ? true : false);
                    vedioInfo.setEncryption(json.getIntValue("IsEncryption") == 1 ? true : false);

                    int videotype = json.getIntValue("VideoType");
                    // Unlike RecommendListRetrofitRequest, VideoType 2 maps to LINK_VOD_CHILD
                    // here. Other values throw IllegalAccessError, which is reported as a
                    // failure.
                    switch (videotype) {
                        case 0:
                            vedioInfo.setType(VedioType.VOD);
                            break;
                        case 1:
                            vedioInfo.setType(VedioType.LINK_VOD);
                            break;
                        case 2:
                            vedioInfo.setType(VedioType.LINK_VOD_CHILD);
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

    @Override
    public Map<String, String> setParm() {
        // Numeric fields are turned into decimal strings because the parameter map holds only
        // strings. For example, limit 20 and skip 40 are sent as "20" and "40".
        Map<String, String> map = super.setParm();
        map.put("kt", String.valueOf(_kt));
        map.put("limit",String.valueOf(_limit));
        map.put("skip", String.valueOf(_skip));
        // The keyword is URL-encoded with the platform default charset before it goes into the
        // map, and is omitted when empty.
        if (_k != null)
            map.put("k", URLEncoder.encode(_k));
        return map;
    }

    @Override
    public String setPath() {
        return "Search";
    }
}
