/*
 * Plays a virtual channel as a timeline of schedule entries. playFrom binds the status checker,
 * loads the schedule list for now, picks the current entry and requests its play URL;
 * ScheduleUrlCallback then starts playback, at the live point for live entries and, for ad, VOD
 * and playback entries, at Clock.toInt() minus the entry's start timestamp. When the checker nears
 * the end it calls onStart, which fetches the following entry and plays it. The switching flag,
 * set after each handled URL, makes later entries join the running player instead of restarting
 * it. Resume, seek and bitrate changes branch on the current entry's type, and schedule failures
 * go through onScheduleError, which reports and stops the player.
 */
package app.player2;

import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.enums.ScheduleType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;

import com.jaldelio.playProxy.model.ProxyType;

import cz.msebera.android.httpclient.client.HttpResponseException;

import time.Clock;

import java.util.Date;
import java.util.List;

public class VirtualChannelController extends LivePlayer {
    /**
     * Read once when the class loads, so later changes to the debug switch do not affect logging
     * here.
     */
    private static final boolean DEBUG = DebugSwitch.isDebug();

    /**
     * False until a schedule URL has been handled; afterwards new entries are joined to the
     * running player instead of started, and playFrom's callback skips playSchedule. Volatile so
     * writes made in callbacks are seen by other threads.
     */
    private volatile boolean switching = false;

    /**
     * Type 2 is passed to the player's start call; the status checker treats STOP after PLAYING as
     * completion only for type 0, so that path does not apply here.
     */
    @Override
    public int getPlayType() {
        return 2;
    }

    /**
     * A null entry is reported as a schedule error, which also stops the player; a LIVE entry
     * clears timeShiftOffset before the base class stores the entry.
     */
    @Override
    public void setCurrentSchedule(VedioScheduleInfo schedule) {
        if (isRelease()) return;
        if (schedule == null) {
            onScheduleError(ItvException.createException(651, 4, 2));
            if (DEBUG) {
                Log.d(VirtualChannelController.class.getSimpleName(), "Virtual Channel :: Schedule switch :: null Schedule");
            }
            return;
        }
        if (ScheduleType.LIVE == schedule.getScheduleType()) {
            timeShiftOffset = 0;
        }
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: " + schedule.getId() + "|" + schedule.getName());
        }
        super.setCurrentSchedule(schedule);
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: 结束");
        }
    }

    /**
     * Called by the status checker near the end of an entry; requests the entry after the current
     * one and hands it to playSchedule, which joins it to the running player once switching is
     * set. A missing current entry, a missing next entry or a failed request each end in a
     * schedule error that stops playback.
     */
    @Override
    public void onStart() {
        if (isRelease()) return;
        VedioScheduleInfo schedule = getScheduleInfo();
        if (schedule == null) {
            if (DEBUG) {
                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求下一条节目单 :: 失败  当前节目单为空");
            }
            onScheduleError(ItvException.createException(651, 2, 4));
        } else {
            if (DEBUG) {
                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求下一条节目单 :: 开始 :: Current -> " + schedule.getId());
            }
            ScheduleDAO.nextSchedule(schedule, new ICallback.AbsCallback() {
                @Override
                public void success(Object data) {
                    VedioScheduleInfo nextSchedule = (VedioScheduleInfo) data;
                    if (isDebug()) {
                        if (nextSchedule != null) {
                            if (isDebug()) {
                                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单预加载  :: 请求下一条节目单 :: 结束 :: Next -> " + nextSchedule.getId());
                            }
                        } else {
                            if (isDebug()) {
                                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单预加载  :: 请求下一条节目单 :: 失败 未找到下一条节目单");
                            }
                        }
                    }

                    if (nextSchedule != null) {
                        playSchedule(nextSchedule);
                    } else {
                        ItvException e = ItvException.createException(651, getErrorHeader(), 4);
                        reportScheduleError(VirtualChannelController.this, e);
                    }
                }

                @Override
                public void failure(Throwable error) {
                    if (isDebug()) {
                        Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单预加载 :: 请求节目单列表 :: 失败  " + error.getClass().getName() + " : " + error.getMessage());
                    }

                    ItvException ie = ItvException.createException(651, getErrorHeader(), 4);
                    reportScheduleError(VirtualChannelController.this, ie);
                }
            });
        }
    }

    /**
     * Starts the channel: stores info, starts quality reporting, binds the status checker, then
     * loads the schedule list for the current Clock date. The playback point comes from the entry
     * found for now.
     */
    @Override
    public void playFrom(VedioBaseInfo info, int start) {
        this.info = info;
        getQuality().start(context, this.info, openType);
        // Binding resets the checker's flags and starts its polling loop before any entry is
        // playing.
        PlayStatusChecker.bindController(this);
        Date date = Clock.toDate();
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "Virtual CH :: CH Start :: Request Schedule DAO :: Start");
        }
        ScheduleDAO.load(getPlayInfo(), date, new ICallback.AbsCallback() {
            @Override
            public void success(Object data) {
                // A null list is reported through onError only, so the player is not stopped
                // here.
                if (data == null) {
                    ItvException ie = ItvException.createException(651, 4, 3);
                    onError(ie);
                    return;
                }
                List<VedioScheduleInfo> scheduleList = (List) data;
                if (isDebug()) {
                    int count = scheduleList.size() > 0 ? scheduleList.size() : 0;
                    Log.d(VirtualChannelController.class.getSimpleName(), "Virtual CH :: CH Start :: Request Schedule DAO :: End " + count);
                }
                // Any negative index leaves s null, which is reported as a schedule error below.
                int index = ScheduleDAO.indexCurrent(scheduleList);
                VedioScheduleInfo s = null;
                if (index >= 0) {
                    s = scheduleList.get(index);
                }
                if (s != null) {
                    setCurrentSchedule(s);
                    // Once a URL has been handled, the entry is only recorded here and its URL is
                    // not requested again.
                    if (!isSwitching()) {
                        playSchedule(s);
                    }
                } else {
                    if (isDebug()) {
                        Log.d(VirtualChannelController.class.getSimpleName(), "Virtual CH :: CH Start :: Request Schedule DAO :: Location Current Schedule failed");
                    }

                    ItvException e = ItvException.createException(651, getErrorHeader(), 4);
                    reportScheduleError(VirtualChannelController.this, e);
                }
            }

            @Override
            public void failure(Throwable error) {
                if (isDebug()) {
                    Log.d(VirtualChannelController.class.getSimpleName(), "Virtual CH :: CH Start :: Request Schedule DAO :: Failed  " + error.getClass().getName() + " : " + error.getMessage());
                }
                ItvException ie;
                // An HTTP failure puts its status code in the error, e.g. 404 gives
                // createException(651, header, 404); other failures use 4.
                if (error instanceof HttpResponseException) {
                    int status = ((HttpResponseException) error).getStatusCode();
                    ie = ItvException.createException(651, getErrorHeader(), status);
                } else {
                    ie = ItvException.createException(651, getErrorHeader(), 4);
                }
                reportScheduleError(VirtualChannelController.this, ie);
            }
        });
    }

    /**
     * Live entries use the base resume. For ad, VOD and playback entries, a positive pauseTime
     * means the player was paused: it resumes, adds the paused span to timeShiftOffset and sets
     * pauseTime to -1 so a second resume does nothing. Paused at 1000 and resumed at 1030 adds 30.
     */
    @Override
    public void resume() {
        ScheduleType type = getScheduleType();
        switch (type) {
            case LIVE:
                super.resume();
                break;
            case AD:
            case VOD:
            case PLAY_BACK:
                if (pauseTime > 0) {
                    getQuality().setActionType(context, PlayQualityReport.ActionType.resume, 0);
                    getPlayer().resume();
                    timeShiftOffset += Clock.toInt() - pauseTime;
                    pauseTime = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clamps progress to 0..getAvailable(). Live entries set virtual child type 1 and use the base
     * seek; other entries seek the player to available minus progress and store progress as
     * timeShiftOffset. With available 300 and progress 350, progress clamps to 300, the player
     * seeks to 0 and timeShiftOffset becomes 300.
     */
    @Override
    public void seek(int progress) {
        getQuality().seekReport();
        int duration = getAvailable();
        if (progress > duration) {
            progress = duration;
        } else if (progress < 0) {
            progress = 0;
        }

        ScheduleType type = getScheduleType();
        switch (type) {
            case LIVE:
                getPlayer().setVirtualChildType(1);
                super.seek(progress);
                break;
            case AD:
            case VOD:
            case PLAY_BACK:
                getQuality().setActionType(context, PlayQualityReport.ActionType.seek, 0);
                getPlayer().setVirtualChildType(0);
                getPlayer().seek(duration - progress);
                timeShiftOffset = progress;
                pauseTime = -1;
                break;
            default:
                break;
        }

    }

    /**
     * Live entries request bitrate 0 from the base class, ad, VOD and playback entries pass the
     * requested bitrate through, and other types change nothing.
     */
    @Override
    public void transBitrate(ProxyType type, int bitrate) {
        ScheduleType scheduleType = getScheduleType();
        switch (scheduleType) {
            case LIVE:
                super.transBitrate(type, 0);
                break;
            case AD:
            case VOD:
            case PLAY_BACK:
                super.transBitrate(type, bitrate);
                break;
            default:
                break;
        }
    }

    /**
     * Requests the entry's play URL with pk 0 and the order callback attached, handing the result
     * to a ScheduleUrlCallback tied to this entry. A null entry is reported as a schedule error.
     */
    public void playSchedule(VedioScheduleInfo schedule) {
        if (isRelease()) return;
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 开始");
        }
        if (schedule == null) {
            onScheduleError(ItvException.createException(651, 2, 4));
            return;
        }
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 开始 :: ID -> " + schedule.getId() + "|Name ->" + schedule.getName());
        }
        PlayUrl url = new PlayUrl(schedule, false);
        url.setPk(0);
        attachOrderCallback(url);
        url.request(context, new ScheduleUrlCallback(VirtualChannelController.this, schedule));
    }

    /**
     * Returns ScheduleType.NULL when there is no current entry, so the switches in resume, seek
     * and transBitrate take their default branch and do nothing.
     */
    public ScheduleType getScheduleType() {
        if (getScheduleInfo() != null) {
            return getScheduleInfo().getScheduleType();
        } else {
            return ScheduleType.NULL;
        }
    }

    /**
     * A static nested class that still needs an owning controller: owner.super(schedule) creates
     * the inner ScheduleCallbackBase with owner as its enclosing instance, and the same owner is
     * kept in a field for playback calls.
     */
    public static class ScheduleUrlCallback extends VirtualChannelController.ScheduleCallbackBase {
        public final VirtualChannelController owner;

        public ScheduleUrlCallback(VirtualChannelController owner, VedioScheduleInfo schedule) {
            owner.super(schedule);
            this.owner = owner;
        }

        /**
         * Stores aspect and URL info in the owner's extras, then starts or joins playback
         * according to the entry type; an unknown type reports an error and stops the player. Once
         * the type switch has run, including that error branch, switching is set so later entries
         * are joined.
         */
        @Override
        public void playUrlSuccess(PlayUrl.UrlInfo info) {
            if (isDebug()) {
                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 完成");
            }
            // A released owner gets nothing stored or started.
            if (this.owner.isRelease()) return;
            if (this.owner.extras == null) this.owner.extras = new Bundle();
            this.owner.extras.putString("PLAY_ASPECT", info.getAspect());
            this.owner.extras.putSerializable("urlInfo", info);

            VedioScheduleInfo scheduleInfo = this.scheduleInfo;//当这个scheduleInfo为null时，后面switch会报NPE
            if (scheduleInfo == null) {
                playUrlFailure(ItvException.createException(651, getErrorHeader(), 4));
                return;
            }
            ScheduleType scheduleType = scheduleInfo.getScheduleType();
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: scheduleType = " + scheduleType);
            switch (scheduleType) {
                case AD:
                case VOD:
                case PLAY_BACK:
                    // Offset is now minus the entry's start; now 5000 and start 4940 start the
                    // player 60 into the entry.
                    int offset = Clock.toInt() - scheduleInfo.getStartTimestamp();
                    if (!this.owner.isSwitching()) {
                        if (isDebug()) {
                            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 点播播放 " + offset + " url : " + info.getMainDomain() + info.getUrl());
                        }
                        this.owner.getPlayer().start(this.owner.context, this.owner.extras, this.owner.getPlayType(), offset);
                    } else {
                        if (isDebug()) {
                            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 点播播放预加载 " + offset + " url : " + info.getMainDomain() + info.getUrl());
                        }
                        // While switching, the URL in extras is joined to the running player with
                        // 10 instead of restarting it.
                        this.owner.getPlayer().join(this.owner.extras, 10);
                    }
                    break;
                case LIVE:
                    if (!this.owner.isSwitching()) {
                        if (isDebug()) {
                            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 直播播放 url : " + info.getMainDomain() + info.getUrl());
                        }

                        // Live entries pass -1 rather than a computed offset.
                        this.owner.getPlayer().start(this.owner.context, this.owner.extras, this.owner.getPlayType(), -1);
                    } else {
                        if (isDebug()) {
                            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 直播播放预加载 url : " + info.getMainDomain() + info.getUrl());
                        }

                        this.owner.getPlayer().join(this.owner.extras, 10);
                    }
                    break;
                default:
                    ItvException e = ItvException.createException(651, getErrorHeader(), 4);
                    this.owner.onError(e);
                    android.util.Log.i("itvapp", "mp-->VirtualLiveController:MPlayCallback() switch default.");
                    this.owner.getPlayer().stop();
                    if (isDebug()) {
                        Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 节目单类型错误");
                    }
                    break;
            }
            this.owner.setSwitching(true);
        }

        @Override
        public void playUrlFailure(ItvException exception) {
            if (isDebug()) {
                Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 失败 " + exception.getErrorCode());
            }
            this.owner.onError(exception);
        }
    }

    /**
     * Inner base for URL callbacks, holding the entry being played; its error header is fixed at
     * 2.
     */
    public abstract class ScheduleCallbackBase implements PlayUrl.PlayCallback {
        public VedioScheduleInfo scheduleInfo;

        public ScheduleCallbackBase(VedioScheduleInfo schedule) {
            this.scheduleInfo = schedule;
        }

        public int getErrorHeader() {
            return 2;
        }
    }

    private static boolean isDebug() {
        return DEBUG;
    }

    private boolean isSwitching() {
        return this.switching;
    }

    private boolean setSwitching(boolean b) {
        return this.switching = b;
    }

    /**
     * Reports the error and stops the player; does nothing once the controller is released. Used
     * for null or missing entries and failed schedule requests.
     */
    private void onScheduleError(ItvException exception) {
        if (isRelease()) return;
        if (DEBUG) {
            Log.d(VirtualChannelController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 失败  空节目单, 源错误返回");
        }
        onError(exception);
        android.util.Log.i("itvapp", "mp-->VirtualLiveController:scheduleError()");
        getPlayer().stop();
    }

    /**
     * Forwards to the given owner's onScheduleError; the DAO callbacks above pass
     * VirtualChannelController.this.
     */
    private static void reportScheduleError(VirtualChannelController owner, ItvException error) {
        owner.onScheduleError(error);
    }
}
