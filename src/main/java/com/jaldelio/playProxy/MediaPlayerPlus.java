/*
 * Wraps the platform MediaPlayer so that HLS and multicast/UDP sources play through a local proxy
 * (M3u8Proxy and NativeSocket), with the original URL swapped for the proxy URL before it reaches
 * the platform player. setDataSource runs initDataSource, which blocks until the proxy reports a
 * ready queue or enough UDP data, throws CodeException on timeout, and returns the URL handed to
 * super.setDataSource. The platform's prepared, info and completion callbacks are routed through
 * performPrepared, performInfo and performCompletion, which remap codes and then call the user's
 * listeners. The Context constructors also install a LogUtils listener that turns tagged proxy log
 * messages into isPrepared changes, errors and custom info events. Much of the state lives in
 * static PlayProxyConfig fields shared by every instance, so setParams and setUdpParams must be
 * called before setDataSource for their timeouts to apply.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.PlayerType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NativeSocket;
import com.jaldelio.playProxy.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayerPlus extends MediaPlayer {
    /**
     * Shared by all instances; incremented only for proxied sources and appended to the proxy URL
     * as the playerSessionId query parameter.
     */
    public static int playerSessionId;

    /**
     * Holds the path as the caller passed it, never the proxy URL; its prefix picks the HLS or UDP
     * wait in initDataSource, and getCdnName parses it.
     */
    public String dataSourceUrl = "";
    public ProxyType proxyType;
    public boolean useLocalProxy = false;
    /**
     * Volatile because performPrepared and the log listener set it from other threads while
     * initDataSource polls it in its wait loops; a true value ends a wait early.
     */
    public volatile boolean isPrepared = false;

    /**
     * Set together with isPrepared but never cleared by an error tag, so it tells a genuine first
     * prepare apart from a repeat onPrepared callback.
     */
    public boolean wasPrepared = false;
    /**
     * True only once initDataSource has returned, so m3u8_err_throw tags that arrive during the
     * wait are logged but not reported through performError.
     */
    public boolean dataSourceSet = false;

    /**
     * Set by stop, reset, release and releaseSetDataSource and cleared by resetState; the wait
     * loops leave quietly instead of throwing when they see it.
     */
    public volatile boolean isReleased = false;
    /**
     * When either live flag is set, performCompletion reports an error instead of calling the
     * completion listener.
     */
    public boolean isHlsLive = false;
    public boolean isUdpLive = false;

    /**
     * performError passes this what value through unchanged; any other what is rewritten to
     * ERROR_PROXY_FAILURE or ERROR_WHAT_REPLACEMENT for proxied sources.
     */
    public static final int ERROR_WHAT_DEFAULT = 64438;
    public static final int ERROR_PROXY_FAILURE = 74438;

    public static final int ERROR_WHAT_REPLACEMENT = 74338;

    /**
     * An m3u8_err_throw tag carrying this code becomes an info event rather than an error; passed
     * into performError as extra it becomes 5020.
     */
    public static final int ERROR_EXTRA_TIMEOUT = 5010;

    /**
     * The extra values of INFO_POSITION_SYNC come from PlayProxyConfig.errorCodeCounts and are
     * also stored in currentBitrate.
     */
    public static final int INFO_POSITION_SYNC = 74238;
    public static final int INFO_BUFFER_END = 74138;
    public static final int INFO_MULTI_DELAY = 74038;
    public static final int INFO_TS_TIMESTAMP = 73938;
    public static final int INFO_TS_OFFSET = 73838;
    public static final int INFO_M3U8_MASTER = 72138;

    /**
     * The platform player gets only the error listener directly; the other three listeners are
     * stored here and called from the perform methods.
     */
    public OnErrorListener errorListener;
    public Timer positionTimer;
    public OnCompletionListener completionListener;
    public OnPreparedListener preparedListener;
    public OnInfoListener infoListener;
    /**
     * Holds the helper thread that stops the proxy while stop, reset or release stops the platform
     * player; it is joined and nulled before those methods return.
     */
    private Thread stopThread;
    public ProxyLogListener logListener;

    /**
     * Set by the position timer from errorCodeCounts values; INFO_POSITION_SYNC fires only when a
     * new value differs from it.
     */
    public int currentBitrate = 0;
    /**
     * Added to every position getCurrentPosition reports; this class only ever resets it to 0.
     */
    public int positionOffset = 0;

    /**
     * -1 means no TS timestamp has arrived yet; the first one becomes the base for INFO_TS_OFFSET.
     */
    public int firstTsTimestamp = -1;

    /**
     * When false, performError drops proxied errors after remapping them; errors for
     * ProxyType.Unavailable are still delivered.
     */
    public boolean errorEnabled = true;

    public String m3u8Master = "";

    private Lock playerLock = new ReentrantLock();

    /**
     * Receives every message forwardLog passes on, before the Context constructor's listener
     * inspects its tag.
     */
    public interface ProxyLogListener {
        /**
         * @param level  日志级别
         * 2：VERBOSE
         * 3：DEBUG
         * 4：INFO
         * 5：WARN
         * 6：ERROR
         * @param tag
         * @param message
         */
        void onLog(int level, String tag, String message);
    }

    /**
     * Installs the internal platform listeners but no LogUtils listener and no M3u8Proxy init, so
     * proxy error tags cannot cut the initDataSource waits short for this instance.
     */
    public MediaPlayerPlus() {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Here a repeat onPrepared is simply ignored; the Context constructor reports it
                // as error 3001 instead.
                if (!MediaPlayerPlus.this.wasPrepared) {
                    performPrepared(mp);
                }
            }
        });

        super.setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                performInfo(mp, what, extra);
                return false;
            }
        });

        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                performCompletion(mp);
            }
        });
    }

    /**
     * Blocks the calling thread until the proxy or socket has data, then returns the URL for the
     * platform player: path unchanged for ProxyType.Unavailable, otherwise the proxy URL with the
     * session id. allowDemotion is only logged here.
     */
    public String initDataSource(String path, ProxyType proxyType, boolean allowDemotion, boolean live, int minLatency, String cdn) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        String url;
        LogUtils.debug("m3u8", String.format(Locale.US, "init data source, %s, %d, %b, %b, %d, %s",
                path, proxyType.getValue(), allowDemotion, live, minLatency, cdn));

        // Must run first: it clears isReleased and isPrepared, otherwise a flag left by an earlier
        // stop or error would end the wait loops at once.
        resetState();
        if(proxyType != ProxyType.Unavailable)
            LogUtils.debug("m3u8", String.format(Locale.US, "mediaPlayerPlus playerSessionId: %d",
                    ++playerSessionId));
        this.dataSourceUrl = path;
        this.proxyType = proxyType;
        this.useLocalProxy = live;
        // Static, so it applies to every player; the plain setDataSource overloads pass
        // Integer.MAX_VALUE.
        PlayProxyConfig.minLatency = minLatency;

        // The CDN list becomes [name CommonUtils derives from path, cdn]; the shared list is
        // replaced only when it differs, and a null or empty cdn clears it.
        if(!CommonUtils.isNullOrEmpty(cdn)) {
            List<String> cdnList = new ArrayList<>();
            cdnList.add(CommonUtils.getCdnName(path));
            cdnList.add(cdn);
            if(!CommonUtils.equalList(cdnList, PlayProxyConfig.cdnNames)) {
                PlayProxyConfig.cdnNames.clear();
                PlayProxyConfig.cdnNames.addAll(cdnList);
            }
        } else {
            PlayProxyConfig.cdnNames.clear();
        }

        // Cancelled before a new timer is scheduled below, so repeated calls never leave two
        // timers delivering INFO_POSITION_SYNC.
        if (this.positionTimer != null)
            this.positionTimer.cancel();

        if (proxyType == ProxyType.Unavailable) {
            url = path;
        } else {
            url = M3u8Proxy.getInstance().getPlayUrl(path, proxyType, live, 0);

            // HTTP(S) sources that are not a single .ts file wait for the m3u8 queue; multi/udp
            // sources wait for socket data; other schemes skip waiting.
            if (dataSourceUrl.toLowerCase().startsWith("http") && !dataSourceUrl.toLowerCase().endsWith(".ts") ) {
                int loop = 0;
                // A paused m3u8Queue means the proxy is ready and ends the loop without
                // error. Error log tags set isPrepared, which cuts the wait short and leads to the
                // throw.
                while (PlayProxyConfig.m3u8Queue == null || !PlayProxyConfig.m3u8Queue.paused) {
                    // Each pass sleeps 40 ms, so the budget spans connectTimeoutMs times
                    // (maxRetries + 1): with 5000 ms and 2 retries, 1 + 15000 / 40 = 376 passes,
                    // about 15 s. An interrupted sleep skips loop++, so it spends no budget.
                    if (loop < (1 + PlayProxyConfig.connectTimeoutMs * (PlayProxyConfig.maxRetries + 1) / 40) // connectTimeoutMs * (retry + 1)
                            && !this.isPrepared && !this.isReleased) {
                        try {
                            LogUtils.debug("m3u8", "m3u8 not ready, wait 40 ms");
                            Thread.sleep(40);
                            loop++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // When the budget is spent or isPrepared is set, this throws with errorCode as
                    // the code, using 1004 when that is 0. A released player leaves the loop
                    // without error.
                    if (!this.isReleased) {
                        int errorCode = PlayProxyConfig.m3u8Queue != null ? PlayProxyConfig.m3u8Queue.errorCode : 0;
                        if (errorCode == 0) {
                            errorCode = 1004;
                        }
                        LogUtils.error("m3u8", "hls failed or timeout: " + String.valueOf(errorCode));
                        // The proxy is stopped before the throw, so a caller catching
                        // CodeException finds no proxy left running.
                        M3u8Proxy.getInstance().stopM3u8Proxy();

                        throw new CodeException(errorCode, "hls failed or timeout");
                    }
                    LogUtils.debug("m3u8", "invoked releaseSetDataSource(exit block)");
                    break;
                }

                // Only a queue that is paused and not seeking marks the source as HLS live, which
                // later turns completion into error 1010.
                if (PlayProxyConfig.m3u8Queue != null
                        && PlayProxyConfig.m3u8Queue.paused
                        && !PlayProxyConfig.m3u8Queue.seeking) {
                    this.isHlsLive = true;
                }
            } else if (dataSourceUrl.toLowerCase().startsWith("multi") || dataSourceUrl.toLowerCase().startsWith("udp")) {
                this.isUdpLive = true;

                // Each pass waits for buffered data. A successful switchToBackupUdp restarts the wait with
                // isPrepared cleared.
                waitForData:
                while (true) {
                    // Reset on each outer pass, so every backup stream gets the full budget:
                    // socketTimeoutMs 3000 gives 1 + 3000 / 40 = 76 passes, about 3 s.
                    int loop = 0;

                    while (true) {
                        long receivedPackets = NativeSocket.receivedPacketCount;
                        // Ready once the received bytes reach udpStartPlayBuffer. With packetSize 1000
                        // and udpStartPlayBuffer 500000, that takes 500 packets. A count of 0 never
                        // counts as ready.
                        if (receivedPackets != 0 && receivedPackets * NativeSocket.packetSize >= PlayProxyConfig.udpStartPlayBuffer) {
                            break waitForData;
                        }
                        // Leaves the inner loop when the budget runs out, an error tag sets
                        // isPrepared, or the player is released; the checks below decide which.
                        if (!(loop < (1 + PlayProxyConfig.socketTimeoutMs / 40)
                        && !this.isPrepared && !this.isReleased)) {
                            break;
                        }

                        try {
                            LogUtils.debug("m3u8", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait %d ms",
                                    NativeSocket.receivedPacketCount * NativeSocket.packetSize / 1024,
                                    PlayProxyConfig.udpStartPlayBuffer / 1024,
                                    40));
                            Thread.sleep(40);
                            loop++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A release ends the wait without error, but isUdpLive stays true until reset
                    // or stop.
                    if (this.isReleased) {
                        LogUtils.debug("m3u8", "invoked releaseSetDataSource(exit block)");
                        break;
                    }

                    // isClosed comes from the synchronous argument of setDataSourceInternal, so a
                    // synchronous call that fails here throws 2101 rather than 2001.
                    if (!NativeSocket.switchToBackupUdp("2001")) {
                        int errorCode = 2001; // udp failed or timeout
                        if (PlayProxyConfig.isClosed) {
                            errorCode = 2101;
                            LogUtils.debug("m3u8", "error code 2001 -> 2101");
                        }
                        LogUtils.error("m3u8", "multi failed or timeout: " + String.valueOf(errorCode));
                        M3u8Proxy.getInstance().stopM3u8Proxy();

                        throw new CodeException(errorCode, "multi failed or timeout");
                    }

                    // restarted, wait for data again
                    this.isPrepared = false;
                }
            }
        }

        // Daemon timer first firing after 1 s and then every 1 s; its task runs on the timer
        // thread, so listeners reached through performInfo are called off the caller's thread.
        this.positionTimer = new Timer(true);
        this.positionTimer.schedule(new TimerTask() {
        
            @Override
            public void run() {
                if(PlayProxyConfig.errorCodeCounts != null && PlayProxyConfig.errorCodeCounts.size() > 0) {
                    // The head entry's key is compared with the player position in ms and its
                    // value is reported. Because getCurrentPositionSystem returns 0 before
                    // prepare, entries are taken one per second until the player is prepared.
                    int time = PlayProxyConfig.errorCodeCounts.keyAt(0);
                    int code = PlayProxyConfig.errorCodeCounts.valueAt(0);
        
                    // Example: head entry 12000 -> 2500 with currentBitrate 0 waits until position
                    // 12000 or more, then sends INFO_POSITION_SYNC with extra 2500 and removes the
                    // entry.
                    if (getCurrentPositionSystem() == 0 || getCurrentPositionSystem() >= time) {
                        if (currentBitrate != code) {
                            performInfo(MediaPlayerPlus.this, MediaPlayerPlus.INFO_POSITION_SYNC, code);
                        }
                        currentBitrate = code;
                        try {
                            // A failed removal is ignored; the entry stays and is matched again
                            // next tick, but currentBitrate already equals its value, so no
                            // duplicate info is sent.
                            PlayProxyConfig.errorCodeCounts.removeAt(0);
                        } catch (Exception e) {}
                    }
                }
            }


        }, 1000, 1000);

        if (proxyType != ProxyType.Unavailable) {
            // Picks the separator by whether a query already exists: "/live.m3u8?x=1" becomes
            // "/live.m3u8?x=1&playerSessionId=3", and "/live.m3u8" becomes
            // "/live.m3u8?playerSessionId=3".
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }

            url += "playerSessionId=" + String.valueOf(playerSessionId);
        }

        return url;
    }

    /**
     * Also handed to the platform player, so platform errors reach this listener directly and
     * unmapped; only errors raised through performError are remapped.
     */
    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        super.setOnErrorListener(errorListener);
        this.errorListener = errorListener;
    }

    /**
     * Only stored; the platform player keeps the internal listener installed by the constructor,
     * which calls performCompletion.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * For live sources the end of the stream counts as a failure: HLS reports ERROR_PROXY_FAILURE
     * with 1010, and UDP reports 2010 only for the MediaPlayer and ExoPlayer player types, which
     * are the only types it reports for.
     */
    public void performCompletion(MediaPlayer mp) {
        LogUtils.debug("m3u8", "performCompletion");
        if (this.isHlsLive) {
            LogUtils.warn("m3u8", "received OnCompletion(hls live)");
            performError(this, ERROR_PROXY_FAILURE, 1010); // hls直播流断网错误码
        } else if (this.isUdpLive) {
            if (PlayProxyConfig.playerType == PlayerType.MediaPlayer || PlayProxyConfig.playerType == PlayerType.ExoPlayer) {
                LogUtils.warn("m3u8", "received OnCompletion(udp live)");
                performError(this, ERROR_PROXY_FAILURE, 2010);
            } else {
                LogUtils.warn("m3u8", "ijk or ijkv2 received OnCompletion(udp live), ignore");
            }
        } else if (this.completionListener != null) {
            this.completionListener.onCompletion(mp);
        }
    }

    /**
     * Remaps codes only for proxied sources; with ProxyType.Unavailable the raw codes reach the
     * listener even when errorEnabled is false.
     */
    public void performError(MediaPlayer mp, int what, int extra) {
        LogUtils.debug("m3u8", String.format(Locale.US, "performError what:%d, extra:%d", what, extra));
        if (this.proxyType == ProxyType.Unavailable) {
            if (this.errorListener != null) {
                this.errorListener.onError(mp, what, extra);
            }
            return;
        }
        int realWhat = what;
        int realExtra = extra;
        // Proxy failures keep their what; only extra 2001 changes, to 2101, when the source was
        // set synchronously.
        if (realWhat == ERROR_PROXY_FAILURE) {
            if (PlayProxyConfig.isClosed) {
                switch (realExtra) {
                    case 2001:
                        realExtra = 2101;
                        LogUtils.debug("m3u8", "error extra 2001 -> 2101");
                        break;
                }
            }
        } else if (realExtra == ERROR_EXTRA_TIMEOUT || realExtra == 6010) {
            if (realWhat != ERROR_WHAT_DEFAULT) {
                int newWhat = ERROR_PROXY_FAILURE;
                LogUtils.debug("m3u8", String.format(Locale.US, "error what %d -> %d", realWhat, newWhat));
                realWhat = ERROR_PROXY_FAILURE;
            }

            if (realExtra == ERROR_EXTRA_TIMEOUT || (realExtra == 6010 && isUdpLive)) {
                int newExtra = 5020;
                LogUtils.debug("m3u8", String.format(Locale.US, "error extra %d -> %d", realExtra, newExtra));
                realExtra = 5020;
            }
        } else {
            if (realWhat != ERROR_WHAT_DEFAULT) {
                int newWhat;
                newWhat = ERROR_WHAT_REPLACEMENT;
                LogUtils.debug("m3u8", String.format(Locale.US, "error what %d -> %d", realWhat, newWhat));
                realWhat = ERROR_WHAT_REPLACEMENT;
            }
            // Any data seen (packets received, a first sample, or a synchronous source) gives
            // 519999, otherwise 599999; for example (100, -38) before any data becomes
            // (ERROR_WHAT_REPLACEMENT, 599999).
            if (PlayProxyConfig.isClosed || NativeSocket.receivedPacketCount > 0 || PlayProxyConfig.firstSampleTime > 0) {
                int newExtra = 519999;
                LogUtils.debug("m3u8", String.format(Locale.US, "error extra %d -> %d", realExtra, newExtra));
                realExtra = 519999;
            } else {
                int newExtra = 599999;
                LogUtils.debug("m3u8", String.format(Locale.US, "error extra %d -> %d", realExtra, newExtra));
                realExtra = 599999;
            }
        }

        // Checked after remapping, so the mapping is still logged when the error itself is
        // dropped.
        if(!errorEnabled) {
            LogUtils.debug("m3u8", String.format(Locale.US, "enableError: %b", errorEnabled));
            return;
        }

        if (this.errorListener != null) {
            LogUtils.warn("m3u8", String.format(Locale.US, "proxy onError, what:%d, extra:%d", realWhat, realExtra));
            this.errorListener.onError(mp, realWhat, realExtra);
        }
    }

    public void clearLostRate() {
        NativeSocket.clearLostRate();
    }
	
	/**
	 * Called from the platform info callback, the position timer thread and the log listener.
	 * Buffering with no unrequested TS segments sets the static isLive, and buffering end clears
	 * it, before the event goes to the user's listener.
	 */
	public void performInfo(MediaPlayer mp, int what, int extra) {
        LogUtils.debug("m3u8", String.format(Locale.US, "performInfo what:%d, extra:%d", what, extra));

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (PlayProxyConfig.m3u8Queue != null && PlayProxyConfig.m3u8Queue.getUnrequestedTsNum() == 0) {
                LogUtils.debug("m3u8", "buffering and no ts file");
                PlayProxyConfig.isLive = true;
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            PlayProxyConfig.isLive = false;
        }

        if (this.infoListener != null) {
            this.infoListener.onInfo(mp, what, extra);
        }
    }

    /**
     * Called for every LogUtils message while the constructor's listener is installed; no
     * filtering by level or tag happens here.
     */
    public void forwardLog(int level, String tag, String message) {
        if (this.logListener != null) {
            this.logListener.onLog(level, tag, message);
        }
    }

    /**
     * firstBufferTime is set only on the first prepare after resetState. playStartTime holds the time
     * resetState ran, so the logged offset is the time to first prepare.
     */
    public void performPrepared(MediaPlayer mp) {
        // Makes getCurrentPosition read the platform position and lets an initDataSource wait end,
        // while wasPrepared blocks a repeat callback from reaching performPrepared.
        this.isPrepared = true;
        this.wasPrepared = true;


        LogUtils.debug("m3u8", String.format(Locale.US, "player onPrepared, pushed bytes: %d", M3u8Proxy.getInstance().getPushedBytes()));
        if (PlayProxyConfig.firstBufferTime == 0) {
            PlayProxyConfig.firstBufferTime= TimeUtils.getElapsedMS();
            LogUtils.debug("m3u8",
                    String.format(Locale.US, "start play timestamp: %d, first buffer timestamp: %d, offset: %d",
                            PlayProxyConfig.playStartTime,
                            PlayProxyConfig.firstBufferTime,
                            PlayProxyConfig.firstBufferTime - PlayProxyConfig.playStartTime));
        }

        if (this.preparedListener != null) {
            this.preparedListener.onPrepared(mp);
        }
    }

    /**
     * Releases only the platform player; unlike release, it leaves the proxy, timer, listeners and
     * flags untouched.
     */
    public void releaseMediaPlayer() {
        super.release();
    }

    /**
     * Group 2 is everything after the scheme up to the first dot, so a host such as edge1.host.tv
     * yields "edge1"; non-HTTP(S) paths and paths without a dot yield "".
     */
    public String getCdnName() {
        Pattern pattern = Pattern.compile("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(this.dataSourceUrl);
        String cdnName = "";
        if (matcher.find()) {
            cdnName = matcher.group(2);
        }

        return cdnName;
    }

    public int getCurrentBitrate() {
        return this.currentBitrate;
    }

    /**
     * Before prepare this reports only positionOffset; any exception from the platform player,
     * such as calling it after release, yields 0.
     */
    @Override
    public int getCurrentPosition() {
        int pos = 0;

        try {
            if (!this.isPrepared) {
                pos = this.positionOffset;
            } else {
                pos = super.getCurrentPosition() + this.positionOffset;
            }

        } catch (Exception ignored) {
            pos = 0;
        }

        return pos;
    }

    /**
     * The raw platform position without positionOffset, and 0 before prepare; the position timer
     * compares errorCodeCounts keys against it.
     */
    public int getCurrentPositionSystem() {
        int pos = 0;

        try {
            if (!this.isPrepared) {
                pos = 0;
            } else {
                pos = super.getCurrentPosition();
            }

        } catch (Exception ignored) {
            pos = 0;
        }

        return pos;
    }

    /**
     * The statistics getters below read the M3u8Proxy singleton or NativeSocket, so they describe
     * the shared proxy, not only this instance.
     */
    public int getDownloadSpeedAvg() {
        return M3u8Proxy.getInstance().getDownloadSpeedAvg();
    }

    public int getDownloadSpeedAvgLast8Seconds() {
        return M3u8Proxy.getInstance().getDownloadSpeedAvgLast8Seconds();
    }

    public int getDownloadSpeedLast5Ts() {
        return M3u8Proxy.getInstance().getDownloadSpeedLast5Ts();
    }

    public int getDownloadSpeedLastSecond() {
        return M3u8Proxy.getInstance().getDownloadSpeedLastSecond();
    }

    public int getDownloadSpeedLastTs() {
        return M3u8Proxy.getInstance().getDownloadSpeedLastTs();
    }

    public long getDownloadedBytes() {
        return M3u8Proxy.getInstance().getDownloadedBytes();
    }

    public int getFCCEnabled() {
        return NativeSocket.getFCCEnabled();
    }

    public int getFirstBufferTime() {
        return M3u8Proxy.getInstance().getFirstBufferTime();
    }

    public int getFirstSampleTime() {
        return M3u8Proxy.getInstance().getFirstSampleTime();
    }

    /**
     * Kept as an alias of getFirstBufferTime.
     */
    @Deprecated
    public int getFristBuffer() {
        return getFirstBufferTime();
    }

    public int getLiveServerTime() {
        return NativeSocket.getLiveServerTime();
    }

    public long getLostBytes() {
        return NativeSocket.getLostBytes();
    }

    public float getLostRateAvg() {
        return NativeSocket.getAvgLostRate();
    }

    public float getLostRateAvgLast8Seconds() {
        return NativeSocket.getAvgLostRate();
    }

    public float getLostRateLastSecond() {
        return NativeSocket.getLastLostRate();
    }

    public float getLostRateMax() {
        return NativeSocket.getMaxLostRate();
    }

    public String getM3u8Master() {
        return this.m3u8Master;
    }

    public long getPushedBytes() {
        return M3u8Proxy.getInstance().getPushedBytes();
    }

    public long getReceivedBytes() {
        return NativeSocket.getReceivedBytes();
    }

    /**
     * Most fields reset here are static, so they affect every instance. playStartTime is stamped
     * with the current time to serve as the start time for performPrepared.
     */
    public void resetState() {
        PlayProxyConfig.firstBufferTime = 0;
        PlayProxyConfig.firstSampleTime = 0;
        PlayProxyConfig.playStartTime = TimeUtils.getElapsedMS();
        this.currentBitrate = 0;
        this.isPrepared = false;
        this.wasPrepared = false;
        this.dataSourceSet = false;
        // Clearing isReleased here is what lets a player stopped or reset earlier wait again in a
        // new initDataSource.
        this.isReleased = false;

        this.firstTsTimestamp = -1;
        this.m3u8Master = "";

        PlayProxyConfig.bufferEndReported = false;
        // These counters live on the M3u8Proxy singleton, so resetting them also zeroes the
        // figures seen through any other instance.
        M3u8Proxy.getInstance().setPushedBytes(0);
        M3u8Proxy.getInstance().setDownloadedBytes(0);
        PlayProxyConfig.maxSeqId = 0;
        PlayProxyConfig.bytesReceived = 0;

        PlayProxyConfig.isPaused = false;
    }

    /**
     * rtsp and rtp paths always bypass the proxy whatever proxyType says. synchronous sets the
     * static isClosed flag and is also passed as allowDemotion.
     */
    public void setDataSourceInternal(String path, ProxyType proxyType, boolean synchronous, boolean live, int minLatency, String cdn) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        ProxyType realProxyType = proxyType;
        if(path.toLowerCase().startsWith("rtsp") || path.toLowerCase().startsWith("rtp")) {
            LogUtils.debug("m3u8", String.format(Locale.US, "proxyType %d -> %d", proxyType.getValue(), ProxyType.Unavailable.getValue()));
            realProxyType = ProxyType.Unavailable;
        }

        PlayProxyConfig.isClosed = synchronous;
        String proxyUrl = this.initDataSource(path, realProxyType, synchronous, live, minLatency, cdn);

        // Set only after initDataSource returns, so thrown error tags during the wait are not also
        // reported as errors; the platform player then receives the proxy URL.
        this.dataSourceSet = true;
        super.setDataSource(proxyUrl);
    }

    /**
     * The config flag is true only while paused; start, stop, reset and release clear it. The
     * queue's timing fields are zeroed here and restamped in start.
     */
    @Override
    public void pause() {
        PlayProxyConfig.isPaused = true;
        if (PlayProxyConfig.m3u8Queue != null) {
            PlayProxyConfig.m3u8Queue.lastReadTime = 0;
            PlayProxyConfig.m3u8Queue.lastTsRequestTime = 0;
        }
        LogUtils.debug("m3u8", "mediaPlayerPlus pausing");
        super.pause();
        LogUtils.debug("m3u8", "mediaPlayerPlus paused");
    }

    /**
     * playerRelease, playerReset and playerStop call the platform method directly with logging;
     * release, reset and stop call them while the proxy stop thread runs.
     */
    public void playerRelease() {
        LogUtils.debug("m3u8", "mediaPlayer releasing");
        super.release();
        LogUtils.debug("m3u8", "mediaPlayer released");
    }

    public void playerReset() {
        LogUtils.debug("m3u8", "mediaPlayer resetting");
        super.reset();
        LogUtils.debug("m3u8", "mediaPlayer reset");
    }

    public void playerStop() {
        LogUtils.debug("m3u8", "mediaPlayer stopping");
        super.stop();
        LogUtils.debug("m3u8", "mediaPlayer stopped");
    }

    /**
     * Clears the flags and user listeners before the platform release, so no user callbacks
     * follow; the proxy stops on a daemon thread in parallel and is joined before appContext is
     * cleared.
     */
    @Override
    public void release() {

        PlayProxyConfig.isPaused = false;

        this.isReleased = true;
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
        }
        this.positionTimer = null;
        this.positionOffset = 0;
        this.currentBitrate = 0;

        // Removes the LogUtils listener the constructor installed, so proxy log tags no longer
        // reach this player.
        LogUtils.setOnLogListener(null);
        this.logListener = null;

        this.errorListener = null;
        this.completionListener = null;
        this.preparedListener = null;

        this.stopDumpVideo();
        this.stopThread = new Thread(new Runnable() {

            @Override
            public void run() {
                M3u8Proxy.getInstance().stopM3u8Proxy();
            }
        });
        this.stopThread.setDaemon(true);
        this.stopThread.setName("stop m3u8 proxy manager");
        this.stopThread.start();
        this.playerRelease();

        try {
            // An interrupt while joining is ignored, and stopThread is nulled in every case.
            this.stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.stopThread = null;
        }
        PlayProxyConfig.appContext = null;

    }

    /**
     * Only sets the volatile isReleased, so another thread can make a blocked initDataSource leave
     * its wait without throwing.
     */
    public void releaseSetDataSource() {
        LogUtils.debug("m3u8", "releaseSetDataSource");
        this.isReleased = true;
    }

    /**
     * Like stop but keeps the user listeners and the LogUtils listener, so the instance can take a
     * new data source; isReleased stays true until the next initDataSource resets it.
     */
    @Override
    public void reset() {
        PlayProxyConfig.isPaused = false;
        this.isReleased = true;
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
        }
        this.positionTimer = null;
        this.positionOffset = 0;
        this.currentBitrate = 0;
        this.isHlsLive = false;
        this.isUdpLive = false;

        this.stopDumpVideo();
        this.stopThread = new Thread(new Runnable() {

            @Override
            public void run() {
                M3u8Proxy.getInstance().stopM3u8Proxy();
            }
        });
        this.stopThread.setDaemon(true);
        this.stopThread.setName("stop m3u8 proxy manager");
        this.stopThread.start();
        this.playerReset();

        try {
            this.stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.stopThread = null;
        }
    }

    /**
     * Accepted only for API compatibility; the position is not used.
     */
    public void seekAtStart(long msec) {
        LogUtils.debug("m3u8", "mediaplayer does not support seekAtStart");
    }

    public void setAudioIdentifier(int iAudioStreamIndex) {
        NativeSocket.setAudioIdentifier(iAudioStreamIndex);
    }

    /**
     * These overloads default live to false, minLatency to Integer.MAX_VALUE and cdn to null,
     * which clears the shared CDN list.
     */
    public void setDataSource(String path, ProxyType proxyType, boolean synchronous) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        this.setDataSourceInternal(path, proxyType, synchronous, false, Integer.MAX_VALUE, null);
    }

    public void setDataSource(String path, ProxyType proxyType) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        this.setDataSourceInternal(path, proxyType, false, false, Integer.MAX_VALUE, null);
    }

    /**
     * Uses ProxyType.Level2Low and turns a CodeException into an IOException whose message joins
     * text and code, for example "hls failed or timeout(1004)".
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            setDataSourceInternal(path, ProxyType.Level2Low, false, false, Integer.MAX_VALUE, null);
        } catch (CodeException e) {
            IOException newEx = new IOException(String.format(Locale.US, "%s(%d)", e.getMessage(), e.getCode()));

            throw newEx;
        } catch (IOException ioe) {
            throw ioe;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Written to static config shared by every player.
     */
    public void setExoParams(int exoBufferForPlaybackMs,
                             int exoBufferForPlaybackAfterRebufferMs) {
        LogUtils.debug("m3u8", String.format(Locale.US, "exoBufferForPlaybackMs:%d, exoBufferForPlaybackAfterRebufferMs:%d",
                exoBufferForPlaybackMs, exoBufferForPlaybackAfterRebufferMs));
        PlayProxyConfig.exoBufferForPlaybackMs = exoBufferForPlaybackMs;
        PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs = exoBufferForPlaybackAfterRebufferMs;
    }

    public void setParams(int m3u8Timeout, int m3u8RetryTimes, int tsTimeout,
                          int tsRetryTimes, int startPlayBuffer) {
        this.setParams(m3u8Timeout, m3u8RetryTimes, tsTimeout, tsRetryTimes, startPlayBuffer, 0);
    }

    /**
     * m3u8Timeout and m3u8RetryTimes set the budget of the HLS wait in initDataSource; the
     * five-argument form passes httpHeaderBytes 0.
     */
    public void setParams(int m3u8Timeout, int m3u8RetryTimes, int tsTimeout,
                          int tsRetryTimes, int startPlayBuffer, int httpHeaderBytes) {
        LogUtils.debug("m3u8",
                String.format(Locale.US, "m3u8Timeout: %d, m3u8RetryTimes: %d, tsTimeout: %d, tsRetryTimes: %d, startPlayBuffer: %d, httpHeaderBytes: %d",
                        m3u8Timeout, m3u8RetryTimes, tsTimeout, tsRetryTimes, startPlayBuffer, httpHeaderBytes));
        PlayProxyConfig.connectTimeoutMs = m3u8Timeout;
        PlayProxyConfig.maxRetries = m3u8RetryTimes;
        PlayProxyConfig.readTimeoutMs = tsTimeout;
        PlayProxyConfig.retryLimit = tsRetryTimes;
        PlayProxyConfig.maxBufferSize = startPlayBuffer;
        PlayProxyConfig.httpHeaderBytes = httpHeaderBytes;
    }

    public void setPlayParams(boolean enableError) {
        LogUtils.debug("m3u8", String.format(Locale.US, "enableError: %b", enableError));
        this.errorEnabled = enableError;
    }

    /**
     * Each shorter overload fills in defaults: nif "", the current udpStartPlayBuffer, enableFcc
     * true, bakMultiRole 0.
     */
    public void setUdpParams(int socketTimeoutMilliSec, float udpLostRate,
                             int udpStraightLost) {
        this.setUdpParams(socketTimeoutMilliSec, udpLostRate, udpStraightLost, "");
    }

    public void setUdpParams(int socketTimeoutMilliSec, float udpLostRate,
                             int udpStraightLost, String nif) {
        this.setUdpParams(socketTimeoutMilliSec, udpLostRate, udpStraightLost, nif, PlayProxyConfig.udpStartPlayBuffer, true);
    }

    public void setUdpParams(int socketTimeoutMilliSec, float udpLostRate,
                             int udpStraightLost, String nif, int startPlayBuffer, boolean enableFcc) {
        this.setUdpParams(socketTimeoutMilliSec, udpLostRate, udpStraightLost, nif, startPlayBuffer, enableFcc, 0);
    }

    public void setUdpParams(int socketTimeoutMilliSec, float udpLostRate,
                             int udpStraightLost, String nif, int startPlayBuffer, boolean enableFcc, int bakMultiRole) {
        LogUtils.debug("m3u8",
                String.format(Locale.US, "udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d, multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b, bakMultiRole: %d",
                        socketTimeoutMilliSec, udpLostRate, udpStraightLost, nif, startPlayBuffer, enableFcc, bakMultiRole));
        int socketTimeoutFixed = socketTimeoutMilliSec;
        // Only exactly 1000 ms is replaced by 3000; other values pass through, so 1000 gives a UDP
        // wait of 76 passes instead of 26.
        if (socketTimeoutMilliSec == 1000) {
            socketTimeoutFixed = 3000;
            LogUtils.debug("m3u8", String.format(Locale.US, "udpTimeoutFixed: %d", socketTimeoutFixed));
        }

        PlayProxyConfig.socketTimeoutMs = socketTimeoutFixed;
        PlayProxyConfig.udpLostRate = udpLostRate;
        PlayProxyConfig.udpStraightLost = udpStraightLost;
        PlayProxyConfig.udpStartPlayBuffer = startPlayBuffer;
        PlayProxyConfig.enableFcc = enableFcc;
        PlayProxyConfig.bakMultiRole = bakMultiRole;
        NativeSocket.setMultiNetworkDevice(nif);

        PlayProxyConfig.localHost = null;
    }

    public void setUdpDrmParams(String accessToken, String serverToken, String clientToken, String drmServerURL, String productID) {
        NativeSocket.setUdpDrmParams(accessToken, serverToken, clientToken, drmServerURL, productID);
    }

    public void setUserAgent(String value) {
        M3u8Proxy.getInstance().setUserAgent(value);
    }

    public void setOnLogListener(ProxyLogListener listener) {
        this.logListener = listener;
    }

    public void setUserToken(String value) {
        M3u8Proxy.getInstance().setUserToken(value);
    }

    /**
     * Restamps the queue's read and request times that pause zeroed, then starts the platform
     * player.
     */
    @Override
    public void start() {
        PlayProxyConfig.isPaused = false;
        if (PlayProxyConfig.m3u8Queue != null) {
            PlayProxyConfig.m3u8Queue.lastReadTime = SystemClock.elapsedRealtime();
            PlayProxyConfig.m3u8Queue.lastTsRequestTime = SystemClock.elapsedRealtime();
        }
        super.start();
    }

    /**
     * Opens the app-private file dump.ts and stores it in the static LogUtils.logStream; a failure
     * is only logged.
     */
    public void startDumpVideo(Context context) {
        try {
            LogUtils.logStream = context.openFileOutput("dump.ts", Context.MODE_PRIVATE);

            LogUtils.verbose("m3u8", "start dump video");
        } catch (Exception ex) {
            LogUtils.verbose("m3u8", String.format(Locale.US, "start dump video failed: %s", ex.toString()));
        }
    }

    /**
     * Same teardown as release minus appContext, and it also clears both live flags; the user
     * listeners are dropped, so a later setDataSource on this instance reports nothing to them.
     */
    @Override
    public void stop() {
        PlayProxyConfig.isPaused = false;
        this.isReleased = true;
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
        }
        this.positionTimer = null;
        this.positionOffset = 0;
        this.currentBitrate = 0;
        this.isHlsLive = false;
        this.isUdpLive = false;

        LogUtils.setOnLogListener(null);
        this.logListener = null;

        this.errorListener = null;
        this.completionListener = null;
        this.preparedListener = null;

        this.stopDumpVideo();
        this.stopThread = new Thread(new Runnable() {

            @Override
            public void run() {
                M3u8Proxy.getInstance().stopM3u8Proxy();
            }
        });
        this.stopThread.setDaemon(true);
        this.stopThread.setName("stop m3u8 proxy manager");
        this.stopThread.start();
        this.playerStop();

        try {
            this.stopThread.join();
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.stopThread = null;
        }
    }

    /**
     * Flushes and closes the shared stream; if either call throws, the reference is left non-null.
     */
    public void stopDumpVideo() {
        if (LogUtils.logStream != null) {
            try {
                LogUtils.logStream.flush();
                LogUtils.logStream.close();
                LogUtils.logStream = null;

                LogUtils.verbose("m3u8", "stop dump video");
            } catch (Exception ex) {
                LogUtils.verbose("m3u8", String.format(Locale.US, "stop dump video failed: %s", ex.toString()));
            }
        }
    }

    /**
     * Accepted only for API compatibility; the value is not used.
     */
    public  void vFrameAtBuffering(int frameAtBuffer) {
        LogUtils.debug("m3u8", "mediaplayer does not support vFrameAtBuffering");
    }

    /**
     * These constructors chain to the four-argument one with ArchType.automatic and allowDemotion
     * false as defaults.
     */
    public MediaPlayerPlus(Context context) throws Exception {
        this(context, ArchType.automatic);
    }

    public MediaPlayerPlus(Context context, boolean allowDemotion) throws Exception {
        this(context, ArchType.automatic, allowDemotion);
    }

    public MediaPlayerPlus(Context context, ArchType archType) throws Exception {
        this(context, archType, false);
    }

    /**
     * The full constructor: unlike the no-arg one, it reports a repeat onPrepared as error 3001,
     * listens to proxy logs, and initialises the M3u8Proxy singleton.
     */
    public MediaPlayerPlus(Context context, ArchType archType, boolean allowDemotion) throws Exception {
        PlayProxyConfig.isPaused = false;
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (MediaPlayerPlus.this.wasPrepared) {
                    LogUtils.debug("m3u8", "player onPrepared again, so throw error");
                    // This tag goes through the log listener below, which ends up calling
                    // performError with ERROR_PROXY_FAILURE and 3001 once dataSourceSet is true.
                    LogUtils.error("m3u8_err_throw", String.valueOf(3001));
                } else {
                    performPrepared(mp);
                }

            }
        });

        super.setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                performInfo(mp, what, extra);
                return false;
            }
        });

        super.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                performCompletion(mp);
            }
        });

        // Every message is forwarded first; then error tags set isPrepared to cut initDataSource
        // waits short, and info tags become custom info events. Any parse failure is caught and
        // logged.
        LogUtils.setOnLogListener(new LogUtils.LogListener() {
            @Override
            public void onLog(int level, String tag, String message) {
                forwardLog(level, tag, message);

                try {
                    // 6: error, 4: info
                    if (level == 6) {
                        if ("m3u8_err_http".equals(tag)) {
                            isPrepared = true;
                        } else if ("m3u8_err_udp".equals(tag)) {
                            isPrepared = true;
                        } else if ("m3u8_err_throw".equals(tag)) {
                            isPrepared = true;
                            if (dataSourceSet) {
                                // The message is parsed as a decimal code; a non-numeric message
                                // throws, which the catch below only logs.
                                int code = Integer.parseInt(message, 10);
                                if (code == ERROR_EXTRA_TIMEOUT) {
                                    performInfo(MediaPlayerPlus.this, ERROR_EXTRA_TIMEOUT, 0);
                                } else {
                                    performError(MediaPlayerPlus.this, MediaPlayerPlus.ERROR_PROXY_FAILURE, code);
                                }
                            } else {
                                LogUtils.debug("m3u8", "an error occurred during setDataSource");
                            }
                        }
                    } else if (level == 4) {
                        // Reported once per session, because bufferEndReported is cleared in resetState.
                        if ("m3u8_info_throw_BufferEnd".equals(tag) && !PlayProxyConfig.bufferEndReported) {
                            PlayProxyConfig.bufferEndReported = true;
                            performInfo(MediaPlayerPlus.this, INFO_BUFFER_END, 0);

                        } else if ("m3u8_info_throw_MultiDelay".equals(tag)) {
                            performInfo(MediaPlayerPlus.this, INFO_MULTI_DELAY, Integer.parseInt(message));

                        } else if ("m3u8_info_throw_TsTimestamp".equals(tag)) {
                            // The first timestamp becomes the base: with a first message of 100
                            // and a later one of 103, INFO_TS_OFFSET carries (103 - 100) * 1000 =
                            // 3000.
                            if (firstTsTimestamp == -1) {
                                firstTsTimestamp = Integer.parseInt(message);
                            }
                            performInfo(MediaPlayerPlus.this, INFO_TS_TIMESTAMP, Integer.parseInt(message));
                            performInfo(MediaPlayerPlus.this, INFO_TS_OFFSET, (Integer.parseInt(message) - firstTsTimestamp) * 1000);
                        } else if ("m3u8_info_throw_M3u8Master".equals(tag)) {
                            m3u8Master = message;
                            performInfo(MediaPlayerPlus.this, INFO_M3U8_MASTER, 0);
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.error("m3u8", "LogHelper.setOnLogListener onLog failed: " + ex.toString());
                }

            }
        });

        // The static playerType decides which init runs, so it must be set before constructing the
        // player.
        if (PlayProxyConfig.playerType == PlayerType.IjkPlayer)
            M3u8Proxy.getInstance().initIjk(context, archType, allowDemotion);
        else
            M3u8Proxy.getInstance().init(context, archType, allowDemotion);
    }

}
