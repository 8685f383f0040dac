/*
 * Loads one group's contents from "ContentList", sending the group id and ctype. It flattens three
 * arrays of the reply into one list: videos first, then channels, then playback schedules. Each
 * element goes through its matching builder, gets the group attached and is appended, and null
 * results are skipped. The list is cleared at the start of every onSuccess, so it holds only the
 * latest reply, and a nonzero result code leaves it empty and ends in a 651 failure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.ScheduleType;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import crypto.TripleDesCodec;

import time.DateFormats;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class VedioListRetrofitRequest extends AbsEpgRetrofitRequest {
    private GroupInfo group = null;
    private List<VedioBaseInfo> list = new ArrayList<VedioBaseInfo>();

    public VedioListRetrofitRequest(GroupInfo groupInfo) {
        // setParm later dereferences the group and its id, so both are checked here, and the
        // constructor throws NullPointerException when either is missing.
        if (groupInfo == null || StringUtils.isEmpty(groupInfo.getId()))
            throw new NullPointerException();

        this.group = groupInfo;

    }


    public GroupInfo getGroup() {
        return this.group;
    }

    /**
     * Returns the internal list itself, which the next onSuccess clears and refills.
     */
    public List<VedioBaseInfo> getList() {
        return this.list;
    }

    /**
     * Builds a channel entry from a list or playback element. Unlike the detail request's builder,
     * it also reads IsFree, the DRM flags and an encoded multi-play URL.
     */
    public VedioDetailInfo buildLive(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        VedioDetailInfo info = new VedioDetailInfo();
        info.setId(StringUtils.ignoreNull(jsonObject.getString("ContentID")));
        info.setCodID(StringUtils.ignoreNull(jsonObject.getString("CatalogID")));
        info.setName(StringUtils.ignoreNull(jsonObject.getString("Name")));
        info.setNumber(StringUtils.ignoreNull(jsonObject.getString("ChannelNumber")));
        // The rating is fixed at -1 instead of being read from the reply.
        info.setRating(-1);

        info.setDesc(StringUtils.ignoreNull(jsonObject.getString("Desc")));
        info.setImageUrl(StringUtils.ignoreNull(jsonObject.getString("LogoURI")));

        // 以下通过接口获得
        info.setPassAuth(jsonObject.getIntValue("IsParentalControl") == 1 ? true : false);
        info.setFingerprint(jsonObject.getIntValue("IsFingerprint") == 1 ? true : false);
        info.setFree(jsonObject.getIntValue("IsFree") == 1 ? true : false);
        info.setEncryption(jsonObject.getIntValue("IsEncryption") == 1 ? true : false);
        info.setHlsPlayDrm(jsonObject.getIntValue("HlsPlayDrm") == 1 ? true : false);
        info.setMultPlayDrm(jsonObject.getIntValue("MultPlayDrm") == 1 ? true : false);
        info.setFingerprint(jsonObject.getIntValue("IsFingerprint") == 1 ? true : false);

        String playURL = jsonObject.getString("MultiPlayUrl");
        // The multi-play URL is decoded only when present; otherwise it stays unset on the info.
        if (!StringUtils.isEmpty(playURL)) {
            info.setMutiPlayUrl(TripleDesCodec.decodeMultiPlayUrl(playURL));
        }

        info.setLiveChannelType(
                LiveChannelType.int2Type(jsonObject.getIntValue("LiveChannelType")));
        // 频道类型：1 合成流 2 透明流 3 点播频道
        int channelType = jsonObject.getIntValue("ChannelType");
        // Same mapping as the detail request: 1 gives VIRTUAL_LIVE, 3 gives COD, and 2 and every
        // other value give LIVE.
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

        return info;
    }

    /**
     * Builds a video entry whose type and free flag depend on VideoType. A missing VideoType reads
     * as 0 and takes the VOD branch.
     */
    public VedioDetailInfo buildVod(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        VedioDetailInfo info = new VedioDetailInfo();
        info.setForcedWatermark(jsonObject.getBoolean("IsForcedWatermark"));
        info.setId(StringUtils.ignoreNull(jsonObject.getString("ContentID")));
        info.setName(StringUtils.ignoreNull(jsonObject.getString("Name")));
        info.setRating(jsonObject.getIntValue("Rating"));
        info.setDesc(StringUtils.ignoreNull(jsonObject.getString("Desc")));
        info.setLength(jsonObject.getIntValue("Length"));
        info.setImageUrl(StringUtils.ignoreNull(jsonObject.getString("ImageURI")));

        info.setPassAuth(jsonObject.getIntValue("IsParentalControl") == 1 ? true : false);

        info.setEncryption(jsonObject.getIntValue("IsEncryption") == 1 ? true : false);
        info.setFingerprint(jsonObject.getIntValue("IsFingerprint") == 1 ? true : false);

        int videoType = jsonObject.getIntValue("VideoType");
        switch (videoType) {
            case 0:
            case 2: // 点播
                info.setType(VedioType.VOD);

                // For VOD entries, the group's channel-on-demand info overrides the reply. For
                // example, VideoType 2 with IsFree 0 in a group whose on-demand info is free still
                // yields a free entry.
                if (this.group != null && this.group.getChannelOnDemandInfo() != null) {
                    info.setFree(this.group.getChannelOnDemandInfo().isFree());
                } else {
                    info.setFree(jsonObject.getIntValue("IsFree") == 1 ? true : false);
                }

                break;
            case 1: // 连续剧
                // Series entries leave the free flag unset.
                info.setType(VedioType.LINK_VOD);
                break;
            default:
                info.setType(VedioType.VOD);
                info.setFree(jsonObject.getIntValue("IsFree") == 1 ? true : false);
                break;
        }
        return info;
    }

    /**
     * Builds a recommended playback schedule: it is marked displayable, its type is mapped from
     * ScheduleType, and its start and end are computed. Its parent is the channel built by
     * buildLive from ChannelInfo, or null when that object is absent.
     */
    private VedioScheduleInfo buildPlayback(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        Calendar calendar = Calendar.getInstance();

        VedioScheduleInfo info = new VedioScheduleInfo();
        info.setId(StringUtils.ignoreNull(jsonObject.getString("ScheduleID")));
        info.setName(StringUtils.ignoreNull(jsonObject.getString("Name")));
        info.setType(VedioType.SCHEDULE);
        info.setRecommendPlayback(true);
        info.setScheduleImageURI(jsonObject.getString("ImageURI"));
        // Timestamps are read as ints in seconds; only their difference is used below, to place
        // the end time.
        info.setStartTimestamp(jsonObject.getIntValue("StartTimestamp"));
        info.setEndTimestamp(jsonObject.getIntValue("EndTimestamp"));
        info.setDisp(true);

        // Values 1 to 4 map to VOD, LIVE, PLAY_BACK and AD; a missing or other value gives
        // ScheduleType.NULL.
        switch (jsonObject.getIntValue("ScheduleType")) {
            case 1:
                info.setScheduleType(ScheduleType.VOD);
                break;
            case 2:
                info.setScheduleType(ScheduleType.LIVE);
                break;
            case 3:
                info.setScheduleType(ScheduleType.PLAY_BACK);
                break;
            case 4:
                info.setScheduleType(ScheduleType.AD);
                break;
            default:
                info.setScheduleType(ScheduleType.NULL);
                break;
        }

        try {
            // StartDate and StartTime are joined and parsed as one yyyyMMddHHmmss string. If
            // parsing fails, start and end times stay unset, but the entry is still returned.
            String time = jsonObject.getString("StartDate") + jsonObject.getString("StartTime");
            info.setStartTime(DateFormats.yyyyMMddHHmmss().parse(time));
            calendar.setTime(info.getStartTime());
            // The end is the start plus the timestamp difference; for example, StartTimestamp 1000
            // and EndTimestamp 4600 put the end 3600 seconds, one hour, after the start.
            calendar.add(Calendar.SECOND, (info.getEndTimestamp() - info.getStartTimestamp()));
            info.setEndTime(calendar.getTime());
        } catch (ParseException pe) {
            // ignore
        }

        // 频道信息 父对象
        info.setParent(buildLive(jsonObject.getJSONObject("ChannelInfo")));

        return info;
    }

    @Override
    public String setPath() {
        return "ContentList";
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        // The list is cleared before the result code is checked, so a failed reply leaves it
        // empty.
        list.clear();

        int resultCode = jsonObject.getIntValue("ResultCode");
        if (resultCode != 0) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        JSONArray videoArray = jsonObject.getJSONArray("VideoList");
        if (videoArray != null) {
            for (int i = 0; i < videoArray.size(); i++) {
                JSONObject videoObj = videoArray.getJSONObject(i);
                VedioBaseInfo info = buildVod(videoObj);
                if (info != null) {
                    // The number is the element's index in VideoList, so skipped null elements
                    // leave gaps; if element 1 is null, the next entry is numbered 2.
                    info.setNumber(String.valueOf(i));
                    info.setGroup(group);
                    list.add(info);
                }
            }
        }

        JSONArray channelArray = jsonObject.getJSONArray("ChannelList");
        if (channelArray != null) {
            for (int i = 0; i < channelArray.size(); i++) {
                JSONObject channelObj = channelArray.getJSONObject(i);
                // Channels keep the ChannelNumber from the reply rather than an index.
                VedioBaseInfo info = buildLive(channelObj);
                if (info != null) {
                    info.setGroup(group);
                    list.add(info);
                }
            }
        }

        JSONArray playbackArray = jsonObject.getJSONArray("PlaybackList");
        if (playbackArray != null) {
            for (int i = 0; i < playbackArray.size(); i++) {
                JSONObject playbackObj = playbackArray.getJSONObject(i);
                // Playback entries get no number and are appended after all videos and channels.
                VedioBaseInfo info = buildPlayback(playbackObj);
                if (info != null) {
                    info.setGroup(group);
                    list.add(info);
                }
            }
        }

        // Success is reported even when all three arrays are missing, with an empty list.
        getCallback().success(this);
    }


    @Override
    public Map<String, String> setParm() {
        Map<String, String> pamas = super.setParm();
        // Both parameters come from the group, which the constructor guarantees is non-null with
        // an id.
        pamas.put("id", group.getId());
        pamas.put("ctype", String.valueOf(this.group.getCtype()));
        return pamas;
    }
}
