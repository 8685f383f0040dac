/*
 * Requests the details of one content id from "ContentDetail" and turns the reply into a single
 * VedioDetailInfo. onSuccess checks which detail object the reply holds and hands it to one of
 * three static builders: channel first, then series, then video. It attaches the group given at
 * construction and reports success. The builders copy JSON fields onto the info, passing strings
 * through StringUtils.ignoreNull and turning integer flags into booleans that are true only for
 * the value 1. A nonzero result code becomes a 651 ItvException passed to failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import cn.drarito.mobile.tv.utils.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class VedioDetailRetrofitRequest extends AbsEpgRetrofitRequest {

    private String id = null;
    private VedioDetailInfo info = null;
    private GroupInfo group = null;

    public VedioDetailRetrofitRequest(GroupInfo groupInfo, String id) {
        this.id = id;
        // Only the id is validated, so the group may be null, and onSuccess then attaches null.
        if (StringUtils.isEmpty(id)) throw new NullPointerException();

        this.group = groupInfo;
    }

    /**
     * Empty override, so a failure reported through this form produces no callback.
     */
    @Override
    public void onFailure(Throwable throwable, String errorMsg) {

    }

    @Override
    public String setPath() {
        return "ContentDetail";
    }

    public VedioDetailInfo getInfo() {
        return this.info;
    }

    /**
     * Builds a series entry, typed LINK_VOD, with SeriesCount as its child count; a null object
     * yields null.
     */
    public static VedioDetailInfo buildLinkVod(JSONObject jsonObject) {

        if (jsonObject == null) return null;

        VedioDetailInfo info = new VedioDetailInfo();
        info.setType(VedioType.LINK_VOD);
        info.setId(StringUtils.ignoreNull(jsonObject.getString("ContentID")));
        info.setName(StringUtils.ignoreNull(jsonObject.getString("Name")));
        // fastjson getIntValue returns 0 for a missing key, so absent titles, trailer or rating
        // values become 0 rather than failing.
        info.setTitlesTime(jsonObject.getIntValue("TitlesTime"));
        info.setTrailerTime(jsonObject.getIntValue("TrailerTime"));
        info.setChildCount(jsonObject.getIntValue("SeriesCount"));
        info.setRating(jsonObject.getIntValue("Rating"));
        info.setForcedWatermark(jsonObject.getBoolean("IsForcedWatermark"));
        info.setReleaseDate(StringUtils.ignoreNull(jsonObject.getString("ReleaseDate")));
        info.setLanguage(StringUtils.ignoreNull(jsonObject.getString("Language")));
        info.setActor(StringUtils.ignoreNull(jsonObject.getString("Actor")));
        info.setDirector(StringUtils.ignoreNull(jsonObject.getString("Director")));
        info.setImageUrl(StringUtils.ignoreNull(jsonObject.getString("ImageURI")));
        info.setDesc(StringUtils.ignoreNull(jsonObject.getString("Desc")));
        // Only 1 counts as true, so a missing flag (read as 0) or any other number gives false.
        info.setHasTrailer(jsonObject.getIntValue("HasTrailer") == 1 ? true : false);
        info.setPassAuth(jsonObject.getIntValue("IsParentalControl") == 1 ? true : false);
        info.setEncryption(jsonObject.getIntValue("IsEncryption") == 1 ? true : false);
        info.setForcedWatermark(jsonObject.getBoolean("IsForcedWatermark"));

        return info;
    }


    /**
     * Builds a single video entry, typed VOD, including length, trailer length, the free flag and
     * parsed subtitles.
     */
    public static VedioDetailInfo buildVod(JSONObject jsonObject) {

        if (jsonObject == null) return null;

        VedioDetailInfo info = new VedioDetailInfo();
        info.setType(VedioType.VOD);
        info.setId(StringUtils.ignoreNull(jsonObject.getString("ContentID")));
        info.setName(StringUtils.ignoreNull(jsonObject.getString("Name")));
        info.setRating(jsonObject.getIntValue("Rating"));
        info.setLength(jsonObject.getIntValue("Length"));
        info.setReleaseDate(StringUtils.ignoreNull(jsonObject.getString("ReleaseDate")));
        info.setLanguage(StringUtils.ignoreNull(jsonObject.getString("Language")));
        info.setActor(StringUtils.ignoreNull(jsonObject.getString("Actor")));
        info.setDirector(StringUtils.ignoreNull(jsonObject.getString("Director")));
        info.setImageUrl(StringUtils.ignoreNull(jsonObject.getString("ImageURI")));
        info.setForcedWatermark(jsonObject.getBoolean("IsForcedWatermark"));
        info.setDesc(StringUtils.ignoreNull(jsonObject.getString("Desc")));
        info.setPassAuth(jsonObject.getIntValue("IsParentalControl") == 1 ? true : false);
        info.setHasTrailer(jsonObject.getIntValue("HasTrailer") == 1 ? true : false);
        info.setTrailerLength(jsonObject.getIntValue("TrailerLength"));
        info.setFree(jsonObject.getIntValue("IsFree") == 1 ? true : false);
        info.setEncryption(jsonObject.getIntValue("IsEncryption") == 1 ? true : false);
        info.setFingerprint(jsonObject.getIntValue("IsFingerprint") == 1 ? true : false);

        JSONArray jsonSubtitle = jsonObject.getJSONArray("SubtitleDetail");
        // No try/catch surrounds this call, so an exception from subtitle parsing escapes
        // onSuccess before the callback runs.
        info.setSubtitle(SubtitleInfo.createFromJson(jsonSubtitle));

        return info;
    }

    /**
     * Builds a channel entry from ChannelDetail. Its type comes from ChannelType, and its
     * watermark, logo, ad and switch URLs are read from the reply.
     */
    public static VedioDetailInfo buildLiveInfo(JSONObject jsonLiveInfo) {

        if (jsonLiveInfo == null) return null;

        VedioDetailInfo info = new VedioDetailInfo();
        // 频道类型：1 合成流 2 透明流 3 点播频道
        int channelType = jsonLiveInfo.getIntValue("ChannelType");
        // A missing ChannelType reads as 0, and 0 or any value above 3 falls back to LIVE; for
        // example, 3 gives COD and 5 gives LIVE.
        switch (channelType) {
            case 1:
                info.setType(VedioType.VIRTUAL_LIVE);
                break;
            case 2:
                info.setType(VedioType.LIVE);
                break;
            case 3:
                info.setType(VedioType.COD);
                break;
            default:
                info.setType(VedioType.LIVE);
                break;
        }

        info.setId(StringUtils.ignoreNull(jsonLiveInfo.getString("ContentID")));
        info.setCodID(StringUtils.ignoreNull(jsonLiveInfo.getString("CatalogID")));
        info.setName(StringUtils.ignoreNull(jsonLiveInfo.getString("Name")));
        info.setNumber(StringUtils.ignoreNull(jsonLiveInfo.getString("ChannelNumber")));
        info.setDesc(StringUtils.ignoreNull(jsonLiveInfo.getString("Desc")));

        // 获取频道水印图片
        info.setWatermarkUrl(StringUtils.ignoreNull(jsonLiveInfo.getString("WatermarkURI")));
        // 获取频道水印位置，默认为 3
        info.setWatermarkPos(jsonLiveInfo.getIntValue("WatermarkPos") != 0
                ? jsonLiveInfo.getIntValue("WatermarkPos") : 3);
        // Channels take their image from LogoURI, while the video builders read ImageURI.
        info.setImageUrl(StringUtils.ignoreNull(jsonLiveInfo.getString("LogoURI")));
        info.setAdUrl(StringUtils.ignoreNull(jsonLiveInfo.getString("AdURI")));
        info.setSwitchUrl(StringUtils.ignoreNull(jsonLiveInfo.getString("SwitchURI")));
        info.setPassAuth(jsonLiveInfo.getIntValue("IsParentalControl") == 1 ? true : false);
        info.setFingerprint(jsonLiveInfo.getIntValue("IsFingerprint") == 1 ? true : false);
        info.setEncryption(jsonLiveInfo.getIntValue("IsEncryption") == 1 ? true : false);
        // The raw LiveChannelType integer is mapped by LiveChannelType.int2Type, so unknown values
        // are handled there.
        info.setLiveChannelType(
                LiveChannelType.int2Type(jsonLiveInfo.getIntValue("LiveChannelType")));
        return info;
    }


    @Override
    public void onSuccess(JSONObject jsonObject) {
        int resultCode = jsonObject.getIntValue("ResultCode");
        if (resultCode != 0) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        JSONObject videoDetail = jsonObject.getJSONObject("VideoDetail");
        JSONObject seriesDetail = jsonObject.getJSONObject("SeriesDetail");
        JSONObject channelDetail = jsonObject.getJSONObject("ChannelDetail");

        // The checks run in priority order: a reply holding both ChannelDetail and VideoDetail is
        // treated as a channel.
        if (channelDetail != null) {
            this.info = buildLiveInfo(channelDetail);
        } else if (seriesDetail != null) {
            this.info = buildLinkVod(seriesDetail);
        } else if (videoDetail != null) {
            this.info = buildVod(videoDetail);
        }
        // If none of the three objects is present, info is not reset and keeps its earlier value,
        // which is null on a fresh request.
        VedioBaseInfo baseInfo = this.info;
        if (baseInfo != null) {
            baseInfo.setGroup(this.group);
        }

        // Success is reported even when no detail object was found, so getInfo may return null
        // here.
        getCallback().success(this);
    }


    @Override
    public Map<String, String> setParm() {
        Map<String, String> pamas = super.setParm();
        // The id validated in the constructor is sent as the "id" parameter.
        pamas.put("id", id);
        return pamas;
    }
}
