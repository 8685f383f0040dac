/*
 * Requests the programme schedule of one channel for one day, given as yyyyMMdd, and rebuilds it
 * as a list of VedioScheduleInfo. On success the channel's details replace vedioInfo, and entries
 * outside the day are dropped. For live channels, gaps before the first programme and after the
 * last are filled with placeholders of up to 30 minutes, and the list is then sorted by start. On
 * network failure, a placeholder day of 48 half-hour slots is cached per channel and date instead.
 * The server's time can also be pushed into Clock when the local clock is badly off.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.enums.ScheduleType;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import time.DateFormats;
import time.Clock;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 节目单
 *
 */
public class ScheduleRetrofitRequest extends AbsEpgRetrofitRequest{

    /**
     * The cache is static, so all instances share it, and it is wrapped in a synchronized map for
     * use from several threads. Nothing here removes entries, so a placeholder day built once for
     * a key is reused afterwards.
     */
    private static Map<String, List<VedioScheduleInfo>> NONET_CACHE = Collections.synchronizedMap(new HashMap<String, List<VedioScheduleInfo>>());
    private String id = null;
    private GroupInfo group = null;
    private String date = null;
    private VedioDetailInfo vedioInfo = null;
    private List<VedioScheduleInfo> scheduleList = new ArrayList<VedioScheduleInfo>();

    /**
     * An empty id throws NullPointerException, and info must be non-null because its group is
     * read. vedioInfo is set only when info is a VedioDetailInfo, so it may stay null until
     * onSuccess sets it.
     */
    public ScheduleRetrofitRequest(VedioBaseInfo info, String id, String date) {
        super();
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
        if (info instanceof VedioDetailInfo) {
            this.vedioInfo = (VedioDetailInfo) info;
        }
        this.id = id;
        this.group = info.getGroup();
        this.date = date;
    }

    /**
     * 无网络时创建一个假得节目单
     */
    public List<VedioScheduleInfo> createFailSchedules() {
        // The placeholder day is built only when the key is not cached yet and date is exactly
        // eight characters. If date is empty or has another length, nothing is stored and the
        // method returns null.
        String key = ScheduleDAO.key(id, date);
        if (!NONET_CACHE.containsKey(key)) {
            if (!StringUtils.isEmpty(date) && date.length() == 8) {
                Calendar now = Calendar.getInstance();
                // Calendar months are zero-based, which is why one is subtracted from the month
                // digits. Hours, minutes and seconds are set to 0, so the slots start at midnight.
                now.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(4, 6)) - 1, Integer.valueOf(date.substring(6, 8)), 0, 0, 0);
                Date start = null;
                int MINUTE = 30;
                List<VedioScheduleInfo> mList = new ArrayList<>();
                // There are 48 slots of 30 minutes, covering 24 hours: slot 0 runs from 00:00 to
                // 00:30 and slot 47 from 23:30 to the next midnight. Each slot's end becomes the
                // next slot's start.
                for (int i = 0; i < 48; i++) {
                    start = now.getTime();
                    now.add(Calendar.MINUTE, MINUTE);
                    VedioScheduleInfo scheFail = buildFailDisplayScheduInfo(start, now.getTime());
                    mList.add(scheFail);
                }
                NONET_CACHE.put(key, mList);
            }
        }
        return NONET_CACHE.get(key);
    }

    public String getDate() {
        return date;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public String getId() {
        return this.id;
    }

    public VedioDetailInfo getInfo() {
        return this.vedioInfo;
    }

    public List<VedioScheduleInfo> getScheduleList() {
        return scheduleList;
    }

    public VedioDetailInfo getVedioInfo() {
        return vedioInfo;
    }


    @Override
    @Deprecated
    public void onFailure(Throwable t) {
        super.onFailure(t);



        // The placeholder day is only put into the shared cache, not into scheduleList. A caller
        // that wants it after this failure must call createFailSchedules, which then returns the
        // cached list.
        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    @Override
    public void onFailure(Throwable t, String error) {
        // Both failure paths call the single-argument parent onFailure, so the error string is not
        // passed up. Both then report the same generic "request schedule fail" throwable.
        super.onFailure(t);



        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    @Override
    public void onSuccess(JSONObject result) {

        int resultCode = result.getIntValue("ResultCode");
        if (0 != resultCode) {
            ItvException ie = ItvException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ie);
            return;
        }

        // A single Calendar is reused for every date calculation in this method. Each use sets it
        // again before reading it.
        Calendar caleder = Calendar.getInstance();
        JSONObject channelJson = result.getJSONObject("Channel");
        // The channel object is rebuilt from the response. If that gives null, the else branch
        // below reports failure and nothing in the schedule list changes.
        vedioInfo = VedioDetailRetrofitRequest.buildLiveInfo(channelJson);
        if (null != vedioInfo) {
            vedioInfo.setGroup(this.group);
            JSONArray schedules = result.getJSONArray("ScheduleList");
            // The old entries are cleared only when the server sends a non-empty list. An empty or
            // missing ScheduleList leaves whatever scheduleList already held.
            if (null != schedules && schedules.size() > 0) {
                // 清空列表
                this.scheduleList.clear();
                VedioScheduleInfo vsInfo;
                for (int i = 0; i < schedules.size(); ++i) {
                    JSONObject json = schedules.getJSONObject(i);
                    vsInfo = new VedioScheduleInfo();
                    vsInfo.setId(StringUtils.ignoreNull(json.getString("ScheduleID")));
                    vsInfo.setType(VedioType.SCHEDULE);
                    vsInfo.setName(StringUtils.ignoreNull(json.getString("Name")));
                    vsInfo.setStartTimestamp(json.getIntValue("StartTimestamp"));
                    vsInfo.setEndTimestamp(json.getIntValue("EndTimestamp"));
                    vsInfo.setDisp(json.getIntValue("DispFlag") == 1 ? true : false);
                    vsInfo.setUse(json.getIntValue("Status") == 1 ? true : false);
                    vsInfo.setWatermarkUrl(StringUtils.ignoreNull(json.getString("WatermarkURI")));
                    vsInfo.setWatermarkPos(json.getIntValue("WatermarkPos"));

                    int scheduleType = json.getIntValue("ScheduleType");
                    switch (scheduleType) {
                        case 1:
                            vsInfo.setScheduleType(ScheduleType.VOD);
                            break;
                        case 2:
                            vsInfo.setScheduleType(ScheduleType.LIVE);
                            break;
                        case 3:
                            vsInfo.setScheduleType(ScheduleType.PLAY_BACK);
                            break;
                        case 4:
                            vsInfo.setScheduleType(ScheduleType.AD);
                            break;
                        default:
                            vsInfo.setScheduleType(ScheduleType.NULL);
                            break;
                    }
                    String startDateTime = null;
                    try {
                        // StartDate and StartTime are joined as yyyyMMddHHmmss. End time is the
                        // start plus (EndTimestamp − StartTimestamp) seconds: a 3600-second span
                        // from 20:00:00 ends at 21:00:00. On a parse error the entry is skipped.
                        startDateTime = json.getString("StartDate") + json.getString("StartTime");
                        vsInfo.setStartTime(DateFormats.yyyyMMddHHmmss().parse(startDateTime));
                        caleder.setTime(vsInfo.getStartTime());
                        caleder.add(Calendar.SECOND, vsInfo.getEndTimestamp() - vsInfo.getStartTimestamp());
                        vsInfo.setEndTime(caleder.getTime());
                    } catch (ParseException e) {
                        continue;
                    }
                    JSONArray subArray = json.getJSONArray("SubTitleDetail");
                    List<SubtitleInfo> subtitleInfo = SubtitleInfo.createFromJson(subArray);
                    vsInfo.setSubtitle(subtitleInfo);
                    vsInfo.setParent(this.vedioInfo);
                    this.scheduleList.add(vsInfo);
                }
            }
            // 删除非同一天的节目单
            caleder.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 23, 59, 59);
            Date entTime = caleder.getTime();
            caleder.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 0, 0, 0);
            Date startTime = caleder.getTime();
            // Both bounds are built on the requested day, from 00:00:00 to 23:59:59. An entry is
            // removed only if it lies wholly before the start or wholly after the end, so a
            // programme crossing midnight at either edge is kept. The index is stepped back after
            // each removal so that the next element is not skipped.
            if (scheduleList != null && !scheduleList.isEmpty()) {
                for (int i = 0; i < scheduleList.size(); i++) {
                    VedioScheduleInfo scheduleInfo = scheduleList.get(i);
                    if (scheduleInfo.getStartTime().before(startTime)) {
                        if (scheduleInfo.getEndTime().before(startTime)) {
                            scheduleList.remove(i);
                            i--;
                        }
                    } else if (scheduleInfo.getEndTime().after(entTime)) {
                        if (scheduleInfo.getStartTime().after(entTime)) {
                            scheduleList.remove(i);
                            i--;
                        }
                    } else {
                        // This step changes only the integer timestamps, not the Date end times.
                        // The previous entry's end timestamp becomes this entry's start, and this
                        // entry's end timestamp becomes the next entry's start. The first and last
                        // entries are never adjusted this way.
                        if (i > 0 && i < scheduleList.size() - 1) {
                            // 按相邻节目的开始时间调整结束时间戳
                            VedioScheduleInfo previousInfo = scheduleList.get(i - 1);
                            VedioScheduleInfo nextInfo = scheduleList.get(i + 1);
                            previousInfo.setEndTimestamp(scheduleInfo.getStartTimestamp());
                            scheduleInfo.setEndTimestamp(nextInfo.getStartTimestamp());
                        }
                    }
                }
            }


            // 直播补充节目单到24小时的内容
            if (VedioType.LIVE == vedioInfo.getType()) {
                // With an empty list, both markers start at midnight. The leading fill is then
                // skipped, and the trailing fill covers the whole day as 47 half-hour slots plus a
                // last slot from 23:30:00 to 23:59:59.
                Date scheduleStart = startTime;
                Date scheduleEnd = startTime;
                if (scheduleList != null && !scheduleList.isEmpty()) {
                    scheduleStart = scheduleList.get(0).getStartTime();
                    scheduleEnd = scheduleList.get(scheduleList.size() - 1).getEndTime();
                }
                if (scheduleStart.after(startTime)) {
                    // Each step is at most 30 minutes and is cut at the first real start, so the
                    // loop ends exactly on scheduleStart. For example, if the first programme
                    // starts at 01:10, the placeholders are 00:00–00:30, 00:30–01:00 and
                    // 01:00–01:10.
                    while (startTime.getTime() != scheduleStart.getTime()) {
                        caleder.setTime(startTime);
                        caleder.add(Calendar.MINUTE, 30);
                        Date tempDate = caleder.getTime();
                        if (tempDate.after(scheduleStart)) {
                            tempDate = scheduleStart;
                        }
                        buildScheduInfo(startTime, tempDate);
                        startTime = tempDate;
                    }
                }
                // The trailing fill uses the end of the last list element, not the latest end
                // time, so it relies on the server list being in time order. The last step is cut
                // at 23:59:59.
                if (scheduleEnd.before(entTime)) {
                    while (scheduleEnd.getTime() != entTime.getTime()) {
                        caleder.setTime(scheduleEnd);
                        caleder.add(Calendar.MINUTE, 30);
                        Date tempEndDate = caleder.getTime();
                        if (tempEndDate.after(entTime)) {
                            tempEndDate = entTime;
                        }
                        buildScheduInfo(scheduleEnd, tempEndDate);
                        scheduleEnd = tempEndDate;
                    }
                }


                // buildScheduInfo appends the filler slots to the end of the list. Sorting by
                // start timestamp moves the leading slots back in front of the real programmes.
                Collections.sort(scheduleList, new Comparator<VedioScheduleInfo>() {
                    @Override
                    public int compare(VedioScheduleInfo lhs, VedioScheduleInfo rhs) {
                        return lhs.getStartTimestamp() - rhs.getStartTimestamp();
                    }
                });
            }



            // 本地时间与服务器时间偏差过大时用服务器时间校正
            int timestamp = result.getIntValue("ServerTime");
            // The correction runs only when ServerTime is positive and the app is online. It also
            // needs either Clock's offset to exceed ten years (315,360,000 seconds) or the server
            // time to be more than five minutes ahead of the device clock.
            if(timestamp > 0 && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE)
                if(Math.abs(Clock.getTimeStampDiff()) > 10*365*24*3600
                        || timestamp > System.currentTimeMillis()/1000+5*60){
                    Clock.correction(timestamp);
                }
        } else {
            // The returned channel was null, so failure is reported and success is not.
            getCallback().failure(this, new RuntimeException("vedio info is error"));
            return;
        }
        getCallback().success(this);
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    @Override
    public Map<String, String> setParm() {
        // The date parameter is sent only when it is non-empty. The id is always sent, and the
        // constructor guarantees it is non-empty.
        Map<String, String> map = super.setParm();
        map.put("id", id);
        if (!StringUtils.isEmpty(this.date))
            map.put("date", this.date);
        return map;
    }

    public void setScheduleList(List<VedioScheduleInfo> scheduleList) {
        this.scheduleList = scheduleList;
    }

    @Override
    public String setPath() {
        return "Schedule";
    }

    /**
     * 创建一个无网络的节目
     */
    private VedioScheduleInfo buildFailDisplayScheduInfo(Date start, Date end) {
        // The fields are the same as those buildScheduInfo sets, but this slot is returned to the
        // caller rather than added to scheduleList. It is used only for the cached offline day.
        VedioScheduleInfo scheFail = new VedioScheduleInfo();
        scheFail.setParent(this.vedioInfo);
        scheFail.setName("");
        scheFail.setScheduleType(ScheduleType.LIVE);
        scheFail.setStartTime(start);
        scheFail.setStartTimestamp(getTimeStamp(start));
        scheFail.setEndTime(end);
        scheFail.setEndTimestamp(getTimeStamp(end));
        scheFail.setOwnCreate(true);
        scheFail.setDisp(true);
        scheFail.setUse(false);
        scheFail.setPlayback(false);
        return scheFail;
    }

    /**
     * The slot is appended straight to scheduleList, which is why onSuccess sorts the list after
     * filling gaps.
     */
    private void buildScheduInfo(Date start, Date end) {
        VedioScheduleInfo scheduleInfo = new VedioScheduleInfo();
        scheduleInfo.setParent(this.vedioInfo);
        scheduleInfo.setName("");
        scheduleInfo.setScheduleType(ScheduleType.LIVE);
        scheduleInfo.setStartTime(start);
        scheduleInfo.setStartTimestamp(getTimeStamp(start));
        scheduleInfo.setEndTime(end);
        scheduleInfo.setEndTimestamp(getTimeStamp(end));
        scheduleInfo.setOwnCreate(true);
        scheduleInfo.setDisp(true);
        scheduleInfo.setUse(false);
        scheduleInfo.setPlayback(false);
        scheduleList.add(scheduleInfo);
    }

    private int getTimeStamp(Date date) {
        // Milliseconds are turned into whole seconds, rounding toward zero, and cast to int to
        // match the timestamps the server sends.
        return (int) (date.getTime() / 1000);
    }
}
