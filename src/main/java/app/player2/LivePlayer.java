/*
 * Live-channel controller that tracks how far playback lags behind the live edge and maps that lag
 * onto the current program schedule. The lag, timeShiftOffset, is set by startWithUrl, seek and
 * resume and grows by time spent buffering; startWithUrl writes it into the stream URL as a delay
 * parameter. Schedules come from ScheduleDAO, through both loadSchedules and the watcher callback
 * haveNewSchedules, and supply scheduleStartTime, from which getAvailable and getPosition are
 * computed against Clock. A positive pauseTime freezes the position until resume or seek sets it
 * to -1.
 */
package app.player2;

import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;

import com.jaldelio.playProxy.model.ProxyType;

import cn.drarito.mobile.tv.utils.StringUtils;
import time.Clock;
import time.DateFormats;
import player.PlayerManager;

import java.util.Date;
import java.util.List;

public class LivePlayer extends VodController implements ScheduleDAO.ScheduleWatcher {

    /**
     * Configured channel delay, default 120, multiplied by 1000; getPlayMessage divides it back by
     * 1000 before comparing it with timeShiftOffset.
     */
    private static final long channelDelay = ItvContext.getParmInt("cn.drarito.api.config.parm.CHANNELDELAY", 2 * 60) * 1000;

    private volatile VedioScheduleInfo currentSchedule = null;
    /**
     * -1 until a schedule lookup finishes, 0 when no schedule matched, otherwise the Clock time at
     * which the current program started.
     */
    private volatile int scheduleStartTime = -1;

    /**
     * Clock time at which the current buffering began, or -1 when not buffering; only getPosition
     * maintains it.
     */
    private volatile int bufferStartTime = -1;
    /**
     * Lag behind the live edge, in the same units as Clock.toInt(); 0 means live.
     */
    public volatile int timeShiftOffset = 0;

    /**
     * 0 before any pause, the Clock time of the pause while paused, and -1 after a resume or seek;
     * only a positive value counts as paused.
     */
    public volatile int pauseTime = 0;
    public volatile int bilogPos = 0;

    private int lastSeekPos = 0;

    @Override
    public int getPlayType() {
        return 1;
    }

    public static String delayUrl(String url, int delay) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        // Negative delays become 0 and others round down to a multiple of 5, so 13 gives 10.
        if (delay < 0) {
            delay = 0;
        } else {
            delay = delay / 5 * 5;
        }
        String delayTag = "delay=";
        // An existing delay= value is replaced in place and the parameters after it are kept:
        // p?a=1&delay=7&b=2 with 13 becomes p?a=1&delay=10&b=2.
        int indexOf = url.indexOf(delayTag);
        if (indexOf != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(url.substring(0, indexOf)).append(delayTag).append(delay);
            if ((indexOf = url.indexOf("&", indexOf)) != -1) {
                sb.append(url.substring(indexOf));
            }

            return sb.toString();
        }

        // Without a delay tag, the parameter is appended with the right separator: p with 12
        // becomes p?delay=10.
        if (url.contains("?")) {
            url += "&" + delayTag;
        } else {
            url += "?" + delayTag;
        }

        return url + delay;
    }

    private String stripDelayParam(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        String delayTag = "&delay=";

        // Only an &delay= parameter is removed, with its value: p?a=1&delay=10&b=2 becomes
        // p?a=1&b=2, and p?a=1&delay=10 becomes p?a=1.
        int start = url.indexOf(delayTag);
        if (start != -1) {
            // 去掉参数名和参数值，保留后续参数
            int end = url.indexOf("&", start + delayTag.length());
            return end == -1 ? url.substring(0, start) : url.substring(0, start) + url.substring(end);
        } else {
            return url;
        }
    }

    @Override
    public void playFrom(VedioBaseInfo vedioInfo, int startPos) {
        // Every fresh play reloads today's schedule and registers this controller as a schedule
        // watcher again.
        super.playFrom(vedioInfo, startPos);

        // 加载节目单
        loadSchedules();
    }

    @Override
    public int getAvailable() {
        // Time elapsed since the current program started: a start of 1000 with now at 1600 gives
        // 600.
        return Clock.toInt() - scheduleStartTime;
    }

    public int getBilogPos() {
        return bilogPos;
    }

    public int getCurrentPlayTime() {
        // Absolute time being shown, the program start plus the time-shifted position;
        // haveNewSchedules uses it to find the program.
        return scheduleStartTime + getPosition();
    }

    @Override
    public int getDuration() {
        if (getScheduleInfo() != null) {
            VedioScheduleInfo vedioInfo = getScheduleInfo();
            return vedioInfo.getEndTimestamp() - vedioInfo.getStartTimestamp();
        } else {
            // With no known schedule, the live stream is treated as unbounded.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public String getPlayMessage() {
        // Pause is reported first; a lag counts as time shift only once it exceeds the channel
        // delay.
        if (pauseTime > 0) {
            return "Pause";
        } else if (timeShiftOffset > (channelDelay / 1000)) {//超过了频道延迟
            return "TimeShift";
        } else {
            return null;
        }
    }

    @Override
    public int getPosition() {
        // 节目单开始时间确定后才开始有效的 position
        if (scheduleStartTime == -1) {
            return 0;
        }

        // 当前已经播放的时间（从当前直播流的开始到现在）
        int available = getAvailable();

        PlayerManager manager = PlayerManager.getInstance();
        // When the active player is the multi-player, position is the raw elapsed time, with no
        // buffering, pause or time-shift correction.
        if (manager.getPlayer() == manager.getMultiPlayer()) {
            return available;
        } else {
            // 非组合播放，需要去除 buffer 产生的时间差距，buffering < 100 开始计算，buffering = 100 取消计算
            int buffering = manager.getBuffering();
            int currentTime = Clock.toInt();
            // Buffering below 100 opens a buffering interval; reaching 100 closes it and adds its
            // length to timeShiftOffset for good, because the stream now runs that much further
            // behind.
            if (buffering < 100) {
                // 开始缓冲
                if (bufferStartTime == -1) {
                    bufferStartTime = currentTime;
                }
            } else {
                // 结束缓冲
                if (bufferStartTime > 0) {
                    timeShiftOffset += (currentTime - bufferStartTime);
                    bufferStartTime = -1;
                }
            }

            int bufferingTime = 0;
            if (bufferStartTime > 0) {
                // 缓冲中，实时计算，currentTime 一直会增长
                bufferingTime = currentTime - bufferStartTime;
            }

            int pos;
            // Example: start 1000, now 1600, buffering since 1590 and offset 30 give 600 - 10 - 30
            // = 560; while paused at 1500 the result stays 500 - 30 = 470 however long the pause
            // lasts.
            if (pauseTime > 0) {
                // 进入暂停状态
                pos = pauseTime - scheduleStartTime;
            } else {
                // 去除 buffer
                pos = available - bufferingTime;
            }

            // 时移
            pos -= timeShiftOffset;
            // A negative result, such as an offset larger than the elapsed program, is reported as
            // 0.
            return pos >= 0 ? pos : 0;
        }
    }

    public VedioScheduleInfo getScheduleInfo() {
        return currentSchedule;
    }

    @Override
    public void startWithUrl(PlayUrl.UrlInfo urlInfo, int position, boolean isSeek) {
        // The requested position becomes the lag and travels in the URL delay parameter, so the
        // base player always starts at 0; a lag of zero or less strips the parameter and plays
        // live.
        timeShiftOffset = position;
        bilogPos = position;
        String url = urlInfo.getUrl();

        if (timeShiftOffset > 0) {
            urlInfo.setUrl(delayUrl(url, timeShiftOffset));
        } else {
            urlInfo.setUrl(stripDelayParam(url));
        }

        super.startWithUrl(urlInfo, 0, isSeek);
    }

    @Override
    public void haveNewSchedules(List<VedioScheduleInfo> schedules, String key) {
        // Applies only when the key matches this channel and today's date. It looks up the program
        // at the time being shown rather than at now, so time-shifted viewing keeps its program;
        // unlike setCurrentSchedule, it does not notify listeners.
        String channelKey = ScheduleDAO.key(getPlayInfo().getId(), DateFormats.yyyyMMdd_E().format(Clock.toDate()));
        boolean sameChannel = key != null && key.equals(channelKey);
        if (sameChannel) {
            int current = ScheduleDAO.indexCurrent(schedules, getCurrentPlayTime());
            if (current > -1) {
                currentSchedule = schedules.get(current);
                scheduleStartTime = currentSchedule.getStartTimestamp();
            } else {
                currentSchedule = null;
                scheduleStartTime = 0;
            }
        }
    }

    public void loadSchedules() {
        Date date = Clock.toDate();
        // Loading is asynchronous: success picks the entry that ScheduleDAO marks as current, and
        // failure clears the schedule.
        ScheduleDAO.load(getPlayInfo(), date, new ICallback.AbsCallback() {
            @Override
            public void success(Object _t) {
                List<VedioScheduleInfo> schedules = (List<VedioScheduleInfo>) _t;
                int current = ScheduleDAO.indexCurrent(schedules);
                if (current >= 0) {
                    setCurrentSchedule(schedules.get(current));
                } else {
                    setCurrentSchedule(null);
                }
            }

            @Override
            public void failure(Throwable _e) {
                setCurrentSchedule(null);
                if (DebugSwitch.isDebug()) {
                    Log.e("itvapp", _e.getMessage(), _e);
                }
            }
        });

        // Watcher registration happens right away, before the load returns; release removes it.
        ScheduleDAO.addScheduleWatcher(this);
    }

    public void setCurrentSchedule(VedioScheduleInfo scheduleInfo) {
        // Listeners hear of every change, including a cleared schedule; a schedule that is set is
        // flagged as not playback.
        if (scheduleInfo != null) {
            currentSchedule = scheduleInfo;
            scheduleStartTime = scheduleInfo.getStartTimestamp();
            currentSchedule.setPlayback(false);
        } else {
            currentSchedule = null;
            scheduleStartTime = 0;
        }

        getListenerManager().onVedioChange(currentSchedule);
    }

    @Override
    public void onComplete() {
        if (DebugSwitch.isDebug()) {
            Log.d(LivePlayer.class.getSimpleName(), "当前节目单结束 -> " + currentSchedule.getId());
        }

        // Runs when the current program ends: the next schedule entry replaces it, a cache error
        // goes to onError, and any other failure clears the schedule.
        ScheduleDAO.nextSchedule(currentSchedule, new ICallback.AbsCallback() {
            public void success(Object _t) {
                VedioScheduleInfo schedule = (VedioScheduleInfo) _t;
                if (DebugSwitch.isDebug()) {
                    Log.d(LivePlayer.class.getSimpleName(), "更新下一条节目单 -> " + schedule.getId());
                }

                setCurrentSchedule(schedule);
            }

            @Override
            public void failure(Throwable e) {
                if (e instanceof ScheduleDAO.CacheErrorException) {
                    onError((ItvException) e);
                } else {
                    setCurrentSchedule(null);
                    if (DebugSwitch.isDebug()) {
                        Log.e(LivePlayer.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        // Pausing needs a stored urlInfo with a URL.
        if (extras == null) {
            return;
        }

        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isEmpty(urlInfo.getUrl())) {
            return;
        }

        // The pause moment is recorded so that getPosition freezes and resume can measure the gap.
        pauseTime = Clock.toInt();
        super.pause();
    }

    //刷新节目单
    public void refreshScheduleAfterMulSyncTime() {
        loadSchedules();
    }

    public void release(int mulPlayExitType, boolean hand) {
        super.release(mulPlayExitType, hand);

        // Pause and lag are reset so the next play starts live and unpaused, and schedule updates
        // stop arriving.
        pauseTime = 0;
        timeShiftOffset = 0;
        ScheduleDAO.removeScheduleWatcher(this);

    }

    @Override
    public void resume() {
        if (extras == null) {
            return;
        }
        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isEmpty(urlInfo.getUrl()) || pauseTime <= 0) {
            return;
        }

        int current = Clock.toInt();
        // Gap since the pause: paused at 2000, resumed at 2030, with a lag of 60.
        int offset = current - pauseTime;

        // Either seek(90) restarts the stream 90 behind live, or the lag becomes 90 and the player
        // simply resumes.
        if (VideoSdk.isLiveResumeToSeek()) {
            seek(offset + timeShiftOffset);
            getQuality().setActionType(context, PlayQualityReport.ActionType.resume, 0);
        } else {
            timeShiftOffset += offset;
            bilogPos += offset;
            super.resume();
        }

        // -1 ends the paused state for getPosition and getPlayMessage.
        pauseTime = -1;
    }

    @Override
    public void seek(int offset) {
        if (extras != null) {
            int duration = getAvailable();
            // An offset past the elapsed program is clamped to the program start.
            if (offset > duration) {
                offset = duration;
            }
            // 时移
            if (timeShiftOffset == 0 && offset == 0 && pauseTime < 0) {
                return;
            }

            // An offset of zero or less returns to live.
            if (offset <= 0) {
                timeShiftOffset = 0;
                bilogPos = 0;
                offset = 0;
            } else {
                timeShiftOffset = offset;
                bilogPos = offset;
            }


            getQuality().seekReport();
            getQuality().setActionType(context, PlayQualityReport.ActionType.seek, 0);

            // 虚拟频道直接在播放器内跳转
            if (info.getType() == VedioType.VIRTUAL_LIVE) {
                getPlayer().seek(timeShiftOffset);
            } else {
                Log.d("itvapp.livecontroll", "livecontroller时移" + timeShiftOffset);
                // super.playFrom bypasses this class's override, so seeking does not reload the
                // schedule.
                super.playFrom(info, offset);
            }

            // 时移之后，取消暂停状态
            pauseTime = -1;
        }
    }

    @Override
    public void transBitrate(ProxyType type, int index) {
        // Only virtual channels keep the requested bitrate index; every other live channel
        // switches with index 0.
        if (this instanceof VirtualChannelController) {
            super.transBitrate(type, index);
        } else {
            super.transBitrate(type, 0);
        }
    }
}
