/*
 * Fetches the focus list from the FocusList endpoint and turns each entry into a HotLinkInfo. The
 * entry's LinkURI scheme decides what the link opens and the value passed on. The list is readable
 * through getHotLinkList after the success callback. It stays null when the response had no
 * FocusList array and is empty when the array was empty.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;

public class HotLinkRetrofitRequest extends AbsEpgRetrofitRequest {
    private List<HotLinkInfo> list = null;

    public List<HotLinkInfo> getHotLinkList() {
        return list;
    }

    @Override
    public void onSuccess(JSONObject o) {
        int ret = o.getIntValue("ResultCode");
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            getCallback().failure(this, ae);
            return;
        }

        // Entries are added in response order, including ones whose link could not be classified.
        JSONArray arr = o.getJSONArray("FocusList");
        if (null != arr) {
            list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                HotLinkInfo info = new HotLinkInfo();
                info.setName(StringUtils.ignoreNull(obj.getString("Title")));
                info.setImageUrl(StringUtils.ignoreNull(obj.getString("ImageURI")));
                info.setDes(StringUtils.ignoreNull(obj.getString("Desc")));
                String value = StringUtils.ignoreNull(obj.getString("LinkURI"));
                // An empty LinkURI leaves the value and entry type unset, but the entry is still
                // added.
                if (!StringUtils.isEmpty(value)) {
                    if (value.startsWith("detail://")) {
                        info.setValue(value.substring(9));
                        info.setEntryType(HotLinkInfo.EntryType.Detail);
                        info.setEntryName("movieDetail");
                    } else if (value.startsWith("video://")) {
                        info.setValue(value.substring(8));
                        info.setEntryType(HotLinkInfo.EntryType.Vod);
                        info.setEntryName("idForVodPlay");
                    } else if (value.startsWith("channel://")) {
                        info.setValue(value.substring(10));
                        info.setEntryType(HotLinkInfo.EntryType.Channel);
                        info.setEntryName("playLive");
                    } else if (value.startsWith("schedule://")) {
                        info.setValue(value.substring(11));
                        info.setEntryType(HotLinkInfo.EntryType.Schedule);
                        info.setEntryName("toPlayBack");
                    } else if (value.startsWith("http")) {
                        info.setEntryType(HotLinkInfo.EntryType.Url);
                        info.setEntryName("toThirdParty");
                        info.setValue(value);
                    } else {
                        // An unrecognized scheme keeps the raw string as the value, with no entry
                        // type or entry name set.
                        info.setValue(value);
                    }
                }
                list.add(info);
            }
        }

        getCallback().success(this);
    }

    @Override
    public String setPath() {
        return "FocusList";
    }

}
