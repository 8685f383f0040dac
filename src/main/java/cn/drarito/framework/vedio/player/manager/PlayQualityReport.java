/*
 * Collects playback-quality statistics for one viewing session in a process-wide singleton and
 * sends them as key/value maps through PlayActionRequest to the "playaction" report path. start()
 * either keeps or resets the session counters, picks a session pid, sends the start report and
 * schedules a repeating ReportTask "play" heartbeat. onBuffer() brackets each buffering interval,
 * while seekReport(), setActionType() and reportTransBitrate() add seek, pause/resume and
 * bitrate-switch reports. stop() sends the final report and clears the session. Every report is
 * assembled by buildReportParams() from shared fields that these calls update, so the start →
 * buffer/seek → stop call order determines what each report contains.
 */
package cn.drarito.framework.vedio.player.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;

import app.system.ResultEntity;
import cn.drarito.mobile.tv.utils.StringUtils;
import time.Clock;
import player.Player2;
import player.PlayerManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * 播放质量上报
 */
public class PlayQualityReport {
    /**
     * Published through double-checked locking in getInstance(); volatile ensures other threads
     * never see a partly built instance.
     */
    private static volatile PlayQualityReport instance;
    /**
     * DNS, connect and first-byte timings; buildReportParams() copies them into exactly one report
     * and then sets this field back to null.
     */
    private ResultEntity resultEntity = null;
    /**
     * Programme the next report describes; while it is null, buildReportParams() returns null and
     * nothing is sent.
     */
    private VedioBaseInfo currentInfo = null;

    /**
     * 开始播放的节目信息
     */
    private VedioBaseInfo startInfo = null;
    /**
     * Session start taken from Clock.toLong(); 0 means no session, which suppresses reports.
     * Reports derive "d" as (Clock.toLong() - startTime) / 1000.
     */
    private long startTime = 0;
    /**
     * Sum in ms of completed buffering intervals, added to in onBuffer() when progress reaches
     * 100.
     */
    private long totalBuffer = 0;
    /**
     * -1 means the first buffering time has not been measured yet.
     */
    private long firstBuffer = -1;
    /**
     * Mirrors firstBuffer; getFirstBufferMs() turns the -1 "unset" value into 0.
     */
    private long firstBufferMs;
    private int bufferCount = 0;
    /**
     * Wall-clock ms at which the current buffering began; 0 means the player is not buffering.
     */
    private long bufferStartTime = 0;
    /**
     * When this is null, reportState() drops a report unless a positive stop code is given.
     */
    private OpenType openType = null;
    /**
     * Non-null while a deferred preview start report is waiting; reportState() sends nothing until
     * it is cleared.
     */
    private Map<String, String> previewMap = null;
    private Runnable previewTask;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that first
     * called getInstance().
     */
    private Handler handler = new Handler();
    private ReportTask reportTask;
    /**
     * Longest single buffering interval in ms; onBuffer() only updates it for intervals under one
     * hour.
     */
    private long maxBuffer;
    // 播放时上次流量数
    private long trafficBytes;

    /**
     * Values for the "at" report field. Seek, pause and resume use 5, 6 and 7 directly in
     * setActionType().
     */
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_STOP = 2;
    public static final int ACTION_BUFFER_START = 3;
    public static final int ACTION_BUFFER_END = 4;

    /**
     * Counts multicast reports whose maximum loss rate was above zero.
     */
    private int lrTimes;
    /**
     * 播放最大时长
     */
    private long maxPlayTime = 0;

    /**
     * 开始播放时间
     */
    private long playStartTime = 0;

    /**
     * 拖动次数
     */
    private int seekCount = 0;
    /**
     * 拖动累计缓冲时长
     */
    private long seekBufferMs = 0;

    /**
     * Session id sent as "pid"; start() makes a new UUID only after a stop, an error code above 7,
     * or when no action has been recorded yet.
     */
    private String pid;

    /**
     * Code of the most recent action; -1 means none. start() reads it to decide whether to
     * continue the session and whether to report.
     */
    private int actionCode = -1;
    private String lastLostRate;
    /**
     * Set by seekReport() so that the next finished buffering interval is also counted as seek
     * buffering.
     */
    private boolean seekPending = false;
    /**
     * Last non-empty HLS domain prefix, reused when the main domain is momentarily empty.
     */
    private String cachedDomain = null;
    /**
     * Stays true from session start until the first buffering interval ends.
     */
    private boolean firstPlay = true;
    // stop原因nat码
    private int natCode = -1;

    public static final String NET_TYPE_LINE = "0";

    public static final String NET_TYPE_WIFI = "1";

    public static final String NET_TYPE_MOBILE = "2";

    public static final String NET_TYPE_OTHER = "3";
    /**
     * Seconds since the epoch of the first stop code in [100000, 110000); once set it is sent as
     * "ferr".
     */
    private long firstErrorTime = 0;
    /**
     * Buffer report codes, equal in value to ACTION_BUFFER_START and ACTION_BUFFER_END.
     */
    private static final int REPORT_BUFFER_START = 3;
    private static final int REPORT_BUFFER_END = 4;
    /**
     * 码率切换上报的动作类型
     */
    private static final int REPORT_TRANS_BITRATE = 15;
    /**
     * 之后的同步时间
     */
    private long afterSyncTime = 0;
    /**
     * 之前的同步时间
     */
    private long beforeSyncTime = 0;

    /**
     * sync数据同步方式：0 获取不到同步信息 1 从BA直接读取同步时间
     */
    private int syncType = 0;

    private long totalBufferMs;
    /**
     * When positive, onBuffer() adds this amount to totalBuffer instead of the measured interval
     * and then sets it to 0.
     */
    private long pendingBufferMs = -1;

    private PlayQualityReport() {}

    /**
     * 获取同一实例
     *
     * @return 单例
     */
    public static PlayQualityReport getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (PlayQualityReport.class) {
                if (instance == null) {
                    instance = new PlayQualityReport();
                }
            }
        }
        return instance;
    }

    /**
     * 重置最大、最小网速。
     */
    private void resetSpeedStats() {
        PlayStatusInfo playStatus = PlayerManager.getInstance().getPlayStatus();
        // Lets each heartbeat interval record its own maximum and minimum speed.
        playStatus.reInitMaxAndMinSpeed();
    }

    /**
     * Sends "0" for negative or over-limit values. For example, -1 (unset firstBuffer) gives "0",
     * 2,000,000,000 gives "0", and 3500 gives "3500".
     */
    private String formatTimeValue(long value) {
        if (value > 1400000000 || value < 0) {
            value = 0;
        }
        return String.valueOf(value);
    }

    /**
     * 尝试从BA读取同步时间
     */
    private long querySyncTime(Context context) {
        // The provider is only queried while no before-sync time is known. After a value arrives,
        // from here or from setBeforeSyncTime(), later calls return the cached value.
        if (beforeSyncTime <= 0 && context != null) {
            String str;
            Cursor cursor = null;
            try {
                String url = "content://cn.drarito.auth.provider/ba_sync_time";
                Uri uri = Uri.parse(url);
                ContentResolver contentResolver = context.getContentResolver();
                String projection[] = { "ba_sync_time" };
                cursor = contentResolver.query(uri, projection, null, null, null);
                String[] times;
                if ((cursor != null) && (cursor.moveToNext())) {
                    str = cursor.getString(0);
                    // A value such as "100|200" sets before=100, after=200 and syncType=1. A value
                    // without "|" leaves all three unchanged.
                    if (!StringUtils.isEmpty(str) && str.contains("|")) {
                        times = str.split("\\|");
                        beforeSyncTime = StringUtils.toLong(times[0], 0);
                        afterSyncTime = StringUtils.toLong(times[1], 0);
                        syncType = 1;
                    }
                }
            } catch (Exception e) {
                // Any query or parse failure is swallowed, and the method returns whatever
                // beforeSyncTime already held.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return beforeSyncTime;
    }

    /**
     * 根据当前活动网络获取网络状态
     */
    private NetUtil.NetState getNetState(Context context) {
        if (context == null) {
            return NetUtil.NetState.UNKNOWN;
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()) {
                return NetUtil.NetState.LINECONNECTED;
            } else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                return NetUtil.NetState.WIFICONNECTED;
            } else {
                return NetUtil.NetState.DISCONNECTED;
            }
        }
        return NetUtil.NetState.DISCONNECTED;
    }

    /**
     * start() calls this; an empty main-domain prefix forces a reset of the session counters.
     */
    private boolean isMainDomainEmpty() {
        return StringUtils.isEmpty(getDomain(PlayerManager.getInstance().getMainDomain()));
    }

    private boolean isBufferReportOpen() {
        // Boolean.parseBoolean returns false for null or any text other than "true", so buffer
        // reports stay off unless the parameter is set.
        boolean open = Boolean
                .parseBoolean(ItvContext.getParm("cn.drarito.api.config.auth.OPEN_BUFFERREPORT"));
        return open;
    }

    /**
     * Runs 10 s after a preview start. It adds the loss and speed figures current at that moment,
     * sends the map, and clears previewMap so reportState() can report again.
     */
    private void sendPreviewReport() {
        try {
            this.fillPreviewStats();
            new PlayActionRequest(previewMap).request(null);
            previewMap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Central path for start, play and stop reports: it builds the shared parameters, records the
     * action code, then either sends the map or defers it for previews.
     */
    private void reportState(Context context, ActionType action, int stopCode) {
        if (previewMap != null) {
            return;
        }
        // For example, stop code 100005 records the current epoch second. A later error does not
        // overwrite it while the session fields persist.
        if (stopCode >= 100000 && stopCode < 110000 && firstErrorTime == 0) {
            firstErrorTime = System.currentTimeMillis() / 1000L;
        }

        Map<String, String> map = this.buildReportParams(context, action);
        if (map == null || map.isEmpty()) {
            return;
        }

        // This runs after buildReportParams(), so a "cat" written there still holds the previous
        // action code; the put below overwrites it for schedule items.
        this.setActionType(context, action, stopCode);

        map.put("at", String.valueOf(actionCode));
        if (currentInfo instanceof VedioScheduleInfo) {
            map.put("cat", String.valueOf(actionCode));
        }

        // A start during a preview open is held back. If stop() runs within the 10 s, the pending
        // map and task are discarded and no start is sent.
        if (actionCode == 0 && OpenType.PREVIEW.equals(openType)) {
            previewMap = map;
            previewTask = () -> sendPreviewReport();
            handler.postDelayed(previewTask, 10000L);
        } else {
            // With no open type and no positive stop code, the report is dropped. For example,
            // stop(…, 0) after an earlier stop has already cleared openType sends nothing.
            if (openType == null && stopCode <= 0) {
                return;
            }
            // The NAT reason is added only when the action code is 2 (stop code 0 or 2), and it is
            // consumed so it goes into one report only.
            if (actionCode == ACTION_STOP && natCode != -1) {
                map.put("nat", String.valueOf(natCode));
                natCode = -1;
            }
            new PlayActionRequest(map).request(null);
        }
    }

    private void fillPreviewStats() {
        PlayStatusInfo status = PlayerManager.getInstance().getPlayStatus();
        previewMap.put("lr", this.getLr());
        previewMap.put("avglr", status.getLostRateAvg());
        previewMap.put("maxlr", status.getLostRateMax());
        previewMap.put("dmult", String.valueOf(status.getMulticastDelay()));

        // Integer division turns bytes into KB, so a speed of 5000 is sent as "4".
        previewMap.put("us", String.valueOf(status.getStartUpSpeed() / 1024));
        previewMap.put("maxs", String.valueOf(status.getMaxSpeed() / 1024));
        previewMap.put("mins", String.valueOf(status.getMinSpeed() / 1024));
    }

    /**
     * Returns null when there is no current programme or session start. Otherwise it returns a
     * fresh map of timing, buffer, network, player, traffic and sync fields, and updates
     * firstBuffer, maxPlayTime, lrTimes, trafficBytes and cachedDomain along the way.
     */
    private Map<String, String> buildReportParams(Context context, ActionType action) {
        if (currentInfo == null || startTime <= 0) {
            return null;
        }
        // 拼装原参数
        Map<String, String> map = new HashMap<>();

        // Seconds since session start, truncated to int.
        int duration = (int) ((Clock.toLong() - startTime) / 1000);
        map.put("d", formatTimeValue(duration));

        // 消除误差 duration 是 s，firstBuffer 是 ms
        if (firstBuffer > duration * 1000L && duration > 0) {
            firstBufferMs = duration * 1000L;
            firstBuffer = firstBufferMs;
        }

        // The first buffering time can never exceed the sum of all buffering.
        if (firstBuffer > totalBuffer) {
            firstBuffer = firstBufferMs = totalBuffer;
        }

        // Correct the first buffer.
        if (bufferStartTime > 0 && (firstBuffer == -1 || firstPlay) && action == ActionType.play) {
            bufferCount++;
            firstBufferMs = System.currentTimeMillis() - bufferStartTime;
            firstBuffer = firstBufferMs;
        }
        map.put("fb", formatTimeValue(firstBuffer));

        // Includes the unfinished interval, so buffering still in progress shows up in tb/tbms.
        long bufferDuration = totalBuffer;
        if (bufferStartTime > 0) {
            bufferDuration += System.currentTimeMillis() - bufferStartTime;
        }

        if (maxBuffer > 0) {
            map.put("maxb", formatTimeValue(maxBuffer));
        }

        // tb goes through formatTimeValue but tbms does not; e.g. 2,000,000,000 ms gives tb "0" and
        // tbms "2000000000".
        map.put("tb", formatTimeValue(bufferDuration));
        map.put("tbms", String.valueOf(bufferDuration));
        map.put("bt", formatTimeValue(bufferCount));

        // 设置网络类型
        if (context != null) {
            // "nt" is left out entirely when no context is given. Network states other than the
            // three shown map to "-1".
            NetUtil.NetState netSt = NetUtil.getNetType(context);
            switch (netSt) {
                case MOBILE:
                    map.put("nt", NET_TYPE_MOBILE);
                    break;
                case WIFICONNECTED:
                    map.put("nt", NET_TYPE_WIFI);
                    break;
                case LINECONNECTED:
                    map.put("nt", NET_TYPE_LINE);
                    break;
                default:
                    map.put("nt", "-1");
                    break;
            }
        }

        // Schedule items report both their parent id and their own id. Playback items also send
        // the start timestamp.
        if (currentInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo eventInfo = (VedioScheduleInfo) currentInfo;
            map.put("id", eventInfo.getParent().getId());
            map.put("sid", eventInfo.getId());
            map.put("ib", eventInfo.isPlayback() ? "1" : "0");
            if (eventInfo.isPlayback()) {
                map.put("spos", String.valueOf(eventInfo.getStartTimestamp()));
                map.put("cat", String.valueOf(actionCode));
            }
        } else {
            map.put("id", currentInfo.getId());
            if (currentInfo.isChannelOnDemand()) {
                map.put("cid", currentInfo.getGroup().getId());
                map.put("codid", currentInfo.getParent().getId());
            }
        }

        // "st" is 0 for HLS, 1 for multicast and 2 for DVB, and is absent for any other player or
        // when there is no player.
        PlayerManager mgr = PlayerManager.getInstance();
        Player2 player = mgr.getPlayer();
        if (player != null) {
            if (player == mgr.getHlsPlayer()) {
                String domain = this.getDomain(mgr.getMainDomain());
                if (StringUtils.isEmpty(domain)) {
                    domain = cachedDomain;
                }
                // Remembers the last non-empty prefix so a later empty lookup still reports a
                // domain.
                cachedDomain = domain;
                map.put("dp", domain);
                map.put("st", "0");
            } else if (player == mgr.getMultiPlayer()) {
                map.put("st", "1");
                map.put("lr", this.getLr());
                map.put("avglr", player.getPlayStatus().getLostRateAvg());
                String lostRateMax = player.getPlayStatus().getLostRateMax();
                // Counted on every multicast report, heartbeat or event, whose max loss rate
                // parses above zero.
                if (StringUtils.toFloat(lostRateMax) > 0) {
                    lrTimes++;
                }
                map.put("maxlr", lostRateMax);
                map.put("dmult", String.valueOf(player.getPlayStatus().getMulticastDelay()));
            } else if (player == mgr.getDvbPlayer()) {
                map.put("st", "2");
            }
        }
        map.put("pid", pid);

        // maxPlayTime keeps the longest stretch of continuous playback. onBuffer() sets
        // playStartTime to 0 whenever buffering begins, so each stretch ends at the next
        // buffering.
        if (playStartTime > 0) {
            long validPlayTime = System.currentTimeMillis() - playStartTime;
            if (maxPlayTime <= validPlayTime) {
                maxPlayTime = validPlayTime;
            }
        }
        map.put("mp", formatTimeValue(maxPlayTime / 1000));
        map.put("mac", VideoSdk.platformTag);

        int bitrate = 0;
        PlayStatusInfo status = mgr.getPlayStatus();
        if (status != null) {
            bitrate = status.getBitrate();
            map.put("us", String.valueOf(status.getStartUpSpeed() / 1024));
            map.put("maxs", String.valueOf(status.getMaxSpeed() / 1024));
            map.put("mins", String.valueOf(status.getMinSpeed() / 1024));

            // Start reports always send zero traffic. Other reports send current downloadBytes
            // plus the bytes banked earlier; for example, banked 1000 plus current 500 gives
            // "1500".
            if (action == ActionType.start) {
                map.put("traffic", "0");
            } else {
                Logger.debugOnly("PlayQualityReport",
                        "===data=== playStatus=" + status.getDownloadBytes() + "+trafficByte=" + trafficBytes);
                map.put("traffic", String.valueOf(status.getDownloadBytes() + trafficBytes));
                // A bitrate switch banks the current byte count so the next report adds it on top.
                if (action == ActionType.transBitrate) {
                    trafficBytes += status.getDownloadBytes();
                }
                // For live content, any call with a null action while the last code is 5 also
                // banks bytes. That covers the seek report from setActionType() and any buffer
                // reports that follow it.
                if (currentInfo.getType().TYPE == VedioType.LIVE.TYPE && mgr.getPlayStatus() != null && actionCode == 5
                        && action == null) {
                    trafficBytes += mgr.getPlayStatus().getDownloadBytes();
                }
            }
        }
        // Sent in thousands and truncated; for example, 2,500,000 gives "2500".
        map.put("rate", String.valueOf(bitrate / 1000));
        map.put("dm", VideoSdk.getMode());
        map.put("pos", String.valueOf(VedioManager.getInstance().getBilogReportPosition()));

        if (openType != null) {
            map.put("et", String.valueOf(openType.getValue()));
        }

        map.put("sc", this.formatTimeValue(seekCount));
        map.put("sb", this.formatTimeValue(seekBufferMs));

        if (firstErrorTime > 0) {
            map.put("ferr", String.valueOf(firstErrorTime));
        }

        // May query the sync provider as a side effect, which also fills afterSyncTime and
        // syncType read on the next two lines.
        map.put("bsync", String.valueOf(querySyncTime(context)));
        map.put("async", String.valueOf(afterSyncTime));
        map.put("stype", String.valueOf(syncType));

        // Timing data is one-shot: only the first report after setResultEntity() carries it.
        if (resultEntity != null) {
            map.put("dtime", String.valueOf(resultEntity.getDnsTime()));
            map.put("c", String.valueOf(resultEntity.getConnectTime()));
            map.put("f", String.valueOf(resultEntity.getFirstByteTime()));
            resultEntity = null;
        }
        return map;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public String getDomain(String url) {
        String host = null;
        if (!StringUtils.isEmpty(url)) {
            url = url.replace("http://", "");
            int i = url.indexOf(".");
            host = url.substring(0, (i < 0 ? url.length() : i));
        }
        return host;
    }

    public Long getFirstBuffer() {
        // Passes through formatTimeValue(), so the unset value -1 comes back as 0.
        return Long.parseLong(this.formatTimeValue(firstBuffer));
    }

    public long getFirstBufferMs() {
        return firstBufferMs >= 0 ? firstBufferMs : 0;
    }

    public String getLr() {
        // Also caches the value in lastLostRate as a side effect.
        lastLostRate = PlayerManager.getInstance().getPlayStatus().getLostRateLastSec();
        return lastLostRate;
    }

    public int getLrTimes() {
        return lrTimes;
    }

    public long getMaxBuffer() {
        return maxBuffer;
    }

    public String getPid() {
        return pid;
    }

    public ResultEntity getResultEntity() {
        return resultEntity;
    }

    public long getTotalBuffer() {
        return totalBuffer;
    }

    public long getTotalBufferMs() {
        return totalBufferMs;
    }

    /**
     * A progress below 100 opens a buffering interval and a progress of 100 or more closes it.
     * This one method keeps buffer counts, totals, first-buffer, seek-buffer, maxBuffer and
     * continuous-play timing in step.
     */
    public void onBuffer(Context context, int bufferProgress) {
        if (bufferProgress >= 100) {
            if (bufferStartTime > 0 && firstPlay) {
                firstPlay = false;
            }

            // When no buffering was open, bufferStartTime is 0 and this equals the current epoch
            // ms. The bufferStartTime guards, and the one-hour limit further down, keep that value
            // out of the stats.
            long duration = System.currentTimeMillis() - bufferStartTime;
            if (duration > 0 && bufferStartTime > 0) {
                bufferCount++;
                if (pendingBufferMs > 0) {
                    totalBuffer += pendingBufferMs;
                    pendingBufferMs = 0;
                } else {
                    totalBuffer += duration;
                }
            }

            // Records the first buffering only while the elapsed session time is within
            // totalBuffer + 3000 ms; for example, 4500 ms elapsed with 2000 ms buffered qualifies.
            if (bufferStartTime > 0 && Clock.toLong() - startTime <= totalBuffer + 3000 && firstBuffer < 0) {
                firstBufferMs = duration;
                firstBuffer = duration;
            }

            // Closes the interval, so a repeated 100% callback counts nothing twice.
            if (bufferStartTime > 0) {
                bufferStartTime = 0;
                if (isBufferReportOpen()) {
                    Map<String, String> map = this.buildReportParams(context, null);
                    if (map != null) {
                        map.put("at", String.valueOf(REPORT_BUFFER_END));
                        new PlayActionRequest(map).request(null);
                    }
                }
                // The interval that follows a seek is also added to the seek buffering total.
                if (seekPending) {
                    seekPending = false;
                    seekBufferMs += duration;
                }
            }

            // Starts a continuous-play stretch, which buildReportParams() measures for "mp".
            if (playStartTime <= 0) {
                playStartTime = System.currentTimeMillis();
            }

            // maxBuffer changes only for a longer interval below one hour. For example, with
            // maxBuffer 800, an interval of 1200 raises it to 1200, while 500 leaves it at 800.
            if (maxBuffer < 0 || duration <= maxBuffer || duration >= 3600000) {
                return;
            }
            maxBuffer = duration;
        } else {
            // Repeated progress updates below 100 keep the original start, so one interval is
            // counted once.
            if (bufferStartTime <= 0) {
                bufferStartTime = System.currentTimeMillis();
                if (isBufferReportOpen()) {
                    Map<String, String> map = this.buildReportParams(context, null);
                    if (map != null) {
                        map.put("at", String.valueOf(REPORT_BUFFER_START));
                        new PlayActionRequest(map).request(null);
                    }
                }
            }
            // Any buffering ends the current continuous-play stretch.
            playStartTime = 0;
        }
    }

    /**
     * Clears counters and per-session flags but leaves openType, pid, maxBuffer, currentInfo and
     * the scheduled tasks as they are, unlike stop().
     */
    public void releaseData() {
        seekCount = 0;
        seekBufferMs = 0;
        totalBuffer = 0;
        totalBufferMs = 0;
        firstBuffer = -1;
        bufferCount = 0;
        lrTimes = 0;
        startTime = 0;
        bufferStartTime = 0;
        maxPlayTime = 0;
        playStartTime = 0;
        seekPending = false;
        actionCode = -1;
        cachedDomain = null;
        firstPlay = true;
        trafficBytes = 0;
    }

    /**
     * Sends action code 15 and, through buildReportParams(), banks the current downloaded bytes
     * into trafficBytes.
     */
    public void reportTransBitrate(Context context) {
        Map<String, String> map = buildReportParams(context, ActionType.transBitrate);
        if (map != null) {
            map.put("at", String.valueOf(REPORT_TRANS_BITRATE));
        }
        new PlayActionRequest(map).request(null);
    }

    /**
     * Sends nothing itself; the next finished buffering interval is attributed to this seek.
     */
    public void seekReport() {
        seekCount++;
        seekPending = true;
    }

    /**
     * Maps the action to the numeric code used for "at". A stop with a non-zero code reports that
     * code itself, and unlisted actions give -1. Only seek, pause and resume (5–7) trigger an
     * immediate report from here.
     */
    public void setActionType(Context context, ActionType action, int stopCode) {
        switch (action) {
            case start:
                actionCode = 0;
                break;
            case play:
                actionCode = ACTION_PLAY;
                break;
            case stop:
                if (stopCode != 0) {
                    actionCode = stopCode;
                } else {
                    actionCode = ACTION_STOP;
                }
                break;
            case seek:
                actionCode = 5;
                break;
            case pause:
                actionCode = 6;
                break;
            case resume:
                actionCode = 7;
                break;
            default:
                actionCode = -1;
                break;
        }
        if (actionCode >= 5 && actionCode <= 7) {
            Map<String, String> map = buildReportParams(context, null);
            if (map != null && map.size() > 0) {
                map.put("at", String.valueOf(actionCode));
                new PlayActionRequest(map).request(null);
            }
        }
    }

    /**
     * First write wins: the value is only stored while the field is still 0.
     */
    public void setAfterSyncTime(long afterSyncTime) {
        if (this.afterSyncTime == 0) {
            this.afterSyncTime = afterSyncTime;
        }
    }

    /**
     * First write wins; once set, querySyncTime() also stops asking the provider.
     */
    public void setBeforeSyncTime(long beforeSyncTime) {
        if (this.beforeSyncTime == 0) {
            this.beforeSyncTime = beforeSyncTime;
        }
    }

    public void setResultEntity(ResultEntity resultEntity) {
        this.resultEntity = resultEntity;
    }

    /***
     * 设置开始播放记录时间
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopReportNat(int natCode) {
        this.natCode = natCode;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    /**
     * Counters carry over when the last action was 7 or less, the programme id matches the one
     * that started the session (or none is recorded), and a main domain prefix exists. Any other
     * case starts fresh counters for this programme.
     */
    public void start(Context context, VedioBaseInfo info, OpenType type) {
        Objects.requireNonNull(info);
        if (actionCode <= 7 && (startInfo == null || startInfo.getId().equals(info.getId()))
                && !isMainDomainEmpty()) {
        } else {
            seekCount = 0;
            seekBufferMs = 0;
            totalBuffer = 0;
            totalBufferMs = 0;
            firstBuffer = -1;
            firstBufferMs = -1;
            bufferCount = 0;
            lrTimes = 0;
            startInfo = info;
            seekPending = false;
            firstPlay = true;
        }
        currentInfo = info;

        this.openType = type;
        // Only the first start of a session sets the start time; continuing calls keep it.
        if (startTime <= 0) {
            startTime = Clock.toLong();
        }
        if (actionCode == ACTION_STOP || actionCode > 7 || actionCode == -1) {
            pid = UUID.randomUUID().toString();
        }

        // A start right after a seek (code 5) sends no new start report and keeps the existing
        // heartbeat schedule.
        if (actionCode != 5) {
            reportState(context, ActionType.start, 0);
            if (reportTask != null) {
                handler.removeCallbacks(reportTask);
            }
            reportTask = new ReportTask(context);
            // The interval parameter is in seconds; the default 1800 gives 1,800,000 ms between
            // play heartbeats.
            handler.postDelayed(reportTask,
                    ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 30 * 60) * 1000);
        }
    }

    /**
     * 结束播放
     *
     * @param context
     * @param info    播放视频信息
     */
    public void stop(Context context, VedioBaseInfo info, int stopCode) {
        // A stop with no prior start still gets a start time, so buildReportParams() does not
        // return null.
        if (startTime <= 0) {
            startTime = Clock.toLong();
        }
        // The info is set only for this report and then cleared, so later buffer or heartbeat
        // reports return null until the next start().
        currentInfo = info;
        startInfo = info;
        reportState(context, ActionType.stop, stopCode);
        currentInfo = null;

        // Cancels the pending heartbeat and any deferred preview report; previewMap is cleared
        // below as well.
        if (reportTask != null) {
            handler.removeCallbacks(reportTask);
            reportTask = null;
        }

        if (previewTask != null) {
            handler.removeCallbacks(previewTask);
            previewTask = null;
        }

        maxPlayTime = 0;
        seekCount = 0;
        seekBufferMs = 0;
        firstBuffer = -1;
        firstBufferMs = -1;
        totalBuffer = 0;
        totalBufferMs = 0;
        bufferCount = 0;
        lrTimes = 0;
        startTime = 0;
        playStartTime = 0;
        openType = null;
        bufferStartTime = 0;
        previewMap = null;
        firstPlay = true;
        maxBuffer = 0;
    }

    /**
     * A request to the report domain's "playaction" path. Its parameters are the base request
     * parameters merged with this report map, and the map wins on duplicate keys.
     */
    public static class PlayActionRequest extends AbsEpgRetrofitRequest {

        public Map<String, String> params;

        public PlayActionRequest(Map<String, String> params) {
            this.params = params;
            Logger.debugOnly(PlayQualityReport.class.getSimpleName(), "===data===" + params);
        }

        @Override
        public String setDomain() {
            return ItvContext.getReportDomain();
        }

        @Override
        public Map<String, String> setParm() {
            // Base parameters come first, so putAll lets report fields replace keys with the same
            // name.
            Map<String, String> map = super.setParm();
            if (params != null && params.size() > 0) {
                map.putAll(params);
            }
            return map;
        }

        @Override
        public String setPath() {
            return "playaction";
        }

        /**
         * Failures are ignored, so a report is never retried.
         */
        @Override
        public void onFailure(Throwable error, String content) { }
    }

    /**
     * The numeric value is sent as "et" in every report while the open type is set.
     */
    public enum OpenType implements Serializable {
        NOT_EXPLICITLY(10),
        ACTIVE(11),
        // 预览
        PREVIEW(12),
        // 收藏
        FAVORITE(13),
        VIEW_HISTORY(14),
        // 搜索
        SEARCH(15),
        // 智能播控
        SMARTPLAY(20),
        OPENCHANNEL(30);

        private int value;

        OpenType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * setActionType() handles only the first six constants explicitly, and every other one yields
     * code -1. buildReportParams() also checks for start, play and transBitrate.
     */
    public enum ActionType {
        start, play, stop, seek, pause, resume, scheduleEnd, downloadStart, downloadFinish, downloadPause, downloadResume, downloadExit, downloadDelete, transBitrate,
    }

    /**
     * Periodic "play" heartbeat. After each report it clears the loss rate and speed extremes so
     * the next interval starts fresh, then posts a new instance of itself.
     */
    public class ReportTask implements Runnable {

        private Context context;

        public ReportTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                reportState(context, ActionType.play, 0);
                PlayerManager.getInstance().clearLostRate();
                resetSpeedStats();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (DebugSwitch.isDebug()) {
                Log.d(PlayQualityReport.class.getSimpleName(), "===Action.play===");
            }
            // The new task is stored in reportTask so that start() and stop() can cancel the
            // chain.
            reportTask = new ReportTask(context);
            handler.postDelayed(reportTask,
                    ItvContext.getParmInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 30 * 60)
                            * 1000);
        }
    }
}
