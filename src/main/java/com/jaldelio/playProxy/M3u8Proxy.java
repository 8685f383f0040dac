/*
 * Runs a single shared proxy that loads native libraries, keeps a local HTTP server
 * (M3u8HttpServer) and an optional WebSocket monitor host (ProxyWebSocketHost) running, and turns
 * a source address into a loopback URL the player opens. getPlayUrl is the main path: it resets
 * all playback state through stopM3u8Proxy, makes sure the HTTP server is listening, resets
 * NativeSocket, starts a native socket or M3u8Manager according to the address scheme, and then
 * builds the URL from the server's port. Download speeds arrive through the setters, which keep a
 * ring of 8 per-second samples and a ring of 5 per-segment samples and mirror the latest values
 * into PlayProxyConfig static fields that the getters read. Monitor WebSocket text reaches the
 * registered OnReceivedListener, and log lines go back out over that socket.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.util.SparseArray;

import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NativeSocket;
import com.jaldelio.playProxy.utils.NetUtils;
import com.jaldelio.playProxy.utils.TimeUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * All fields are public or mutated without locking, except downloadedBytes, which is read and
 * written under LOCK.
 */
public class M3u8Proxy {
    /**
     * Called by notifyReceived with each text message the monitor WebSocket host passes to the
     * listener registered in startMonitorServer.
     */
    public interface OnReceivedListener {
        void onReceived(String message);
    }

    /**
     * Static, so it guards downloadedBytes on the single instance; pushedBytes and the speed
     * samples are not guarded by it.
     */
    private static final Object LOCK = new Object();
    public M3u8HttpServer m3u8Server;
    public ProxyWebSocketHost monitorServer;
    public OnReceivedListener onReceivedListener;
    /**
     * Each of the four load flags guards only its own init method, so repeated calls to that
     * method do not load again; a flag turns true only after every loadLibrary call in its block
     * succeeds.
     */
    public boolean soLoaded = false;
    public boolean onlyHlsLoaded = false;
    public boolean ijkLoaded = false;
    public boolean ijkOnlyHlsLoaded = false;
    /**
     * Starts at -1 until an init method runs. init's full path sets 0, and the other init paths
     * set 1 only when the value is not already 0, so once 0 it stays 0. stopM3u8Proxy stops the
     * native socket only in mode 0.
     */
    public int onlyHlsMode = -1;
    public String offlineTaskId = "";
    /**
     * Set true by every getPlayUrl call and not cleared anywhere in this class.
     */
    public boolean playRequested = false;
    public boolean firstTsRequest = false;
    /**
     * Ring of up to 5 per-segment speeds; tsSampleIndex is the next slot to write.
     */
    private List<Integer> downloadSpeedTsSamples = new ArrayList<>();
    private int tsSampleIndex = 0;
    /**
     * Number of per-second samples since the last stopM3u8Proxy; it is the divisor of the running
     * mean in setDownloadSpeedLastSecond.
     */
    private int speedSampleCount = 0;
    /**
     * Ring of up to 8 per-second speeds; speedSampleIndex is the next slot to write.
     */
    private List<Integer> downloadSpeedSamples = new ArrayList<>();
    private int speedSampleIndex = 0;
    /**
     * Time of the last per-second sample; getDownloadSpeedLastSecond treats a sample older than
     * 2000 on this clock as stale.
     */
    private long lastSpeedTimestamp = 0;


    private float lossRate = 0;
    private float jitterValue = 0;
    private float rttValue = 0;
    private long lastLostTimestamp = 0;
    private int lostCount = 0;

    private List<Float> lossRateHistory = new ArrayList<>();
    private int lossSampleIndex = 0;
    /**
     * Reset to 0 by stopM3u8Proxy, while downloadedBytes is not.
     */
    private long pushedBytes = 0;
    private long downloadedBytes = 0;

    /**
     * Private, so InstanceHolder.INSTANCE is the only instance.
     */
    private M3u8Proxy() {
    }

    /**
     * The JVM initializes InstanceHolder on first access, and class initialization is thread-safe,
     * so exactly one M3u8Proxy is created lazily.
     */
    public static M3u8Proxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Does nothing when no listener is set; startMonitorServer routes every monitor message here.
     */
    public void notifyReceived(String msg) {
        if (onReceivedListener != null) {
            onReceivedListener.onReceived(msg);
        }
    }

    /**
     * Returns the running mean written by setDownloadSpeedLastSecond, which is 0 after
     * stopM3u8Proxy.
     */
    public int getDownloadSpeedAvg() {
        return PlayProxyConfig.downloadSpeedAvg;
    }

    /**
     * Integer mean of up to the last 8 per-second samples, truncated; for samples 100, 150 and 205
     * it returns 455 / 3 = 151. It returns 0 when no sample exists.
     */
    public int getDownloadSpeedAvgLast8Seconds() {
        int speed = 0;
        int size = this.downloadSpeedSamples.size();

        if (size > 0) {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                int speedSample = this.downloadSpeedSamples.get(i);
                sum += speedSample;
            }

            speed = sum / size;
        }
        return speed;
    }

    /**
     * Integer mean of up to the last 5 per-segment samples, for example 300 and 401 give 350. With
     * no samples it falls back to PlayProxyConfig.downloadSpeedLastTs, which stopM3u8Proxy sets to
     * 0.
     */
    public int getDownloadSpeedLast5Ts() {
        int speed = 0;
        int size = this.downloadSpeedTsSamples.size();

        if (size > 0) {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                int speedSample = this.downloadSpeedTsSamples.get(i);
                sum += speedSample;
            }

            speed = sum / size;
        } else {
            speed = PlayProxyConfig.downloadSpeedLastTs;
        }

        return speed;
    }

    /**
     * Returns the last per-second value only while it is fresh, meaning the last sample came less
     * than 2000 apart on TimeUtils.getCurrentTimestamp's clock; otherwise 0. After stopM3u8Proxy,
     * lastSpeedTimestamp is 0, so the gap is large and the result is 0.
     */
    public int getDownloadSpeedLastSecond() {
        int speed = 0;
        if (TimeUtils.getCurrentTimestamp() - this.lastSpeedTimestamp < 2000) {
            speed = PlayProxyConfig.downloadSpeedLastSecond;
        }
        return speed;
    }

    public int getDownloadSpeedLastTs() {
        return PlayProxyConfig.downloadSpeedLastTs;
    }

    public long getDownloadedBytes() {
        synchronized (LOCK) {
            return downloadedBytes;
        }
    }

    public int getFirstBufferTime() {
        if (PlayProxyConfig.firstBufferTime == 0) {
            return 0;
        } else {
            // This is firstBufferTime measured from playStartTime and clamped at 0. A firstBufferTime of 0 means
            // the value is not set yet.
            int time = (int) (PlayProxyConfig.firstBufferTime - PlayProxyConfig.playStartTime);
            return time >= 0 ? time : 0;
        }
    }

    /**
     * A firstSampleTime of 0 means not set and gives 0. A set value is measured from playStartTime
     * and clamped to at least 1, so a set time never reads as unset; for example, a start of 1000
     * and a sample at 990 give -10, which becomes 1.
     */
    public int getFirstSampleTime() {
        if (PlayProxyConfig.firstSampleTime == 0) {
            return 0;
        } else {
            int time = (int) (PlayProxyConfig.firstSampleTime - PlayProxyConfig.playStartTime);
            return time >= 1 ? time : 1;
        }
    }

    public M3u8HttpServer getM3u8Server() {
        return m3u8Server;
    }

    public int getOnlyHls() {
        return this.onlyHlsMode;
    }

    /**
     * Same as the five-argument form with needWait false.
     */
    public String getPlayUrl(String originM3u8Url, ProxyType proxyType, boolean tsProxyOnDemand, int vodSeekTo) {
        return getPlayUrl(originM3u8Url, proxyType, tsProxyOnDemand, vodSeekTo, false);
    }

    /**
     * Offline playback without a save directory, which makes getPlayUrlOffline look up a stored
     * task.
     */
    public String getPlayUrlOffline(String taskId) {
        return getPlayUrlOffline(taskId, null);
    }

    /**
     * Needs m3u8Server to exist already. It builds a loopback fileUrl address and tags it with
     * content type video/mp2t.
     */
    public String getPlayUrlOfflineTs(String tsUrl) {
        String m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/?fileUrl=%s",
                this.m3u8Server.getListeningPort(),
                URLEncoder.encode(tsUrl));
        m3u8Url += "&contentType=video/mp2t";
        return m3u8Url;
    }

    public String getProxyUrl(String url, String host, String referer) {
        String playUrl = getPlayUrl(url, ProxyType.Unavailable, false, 0);
        playUrl = playUrl.replace("{0}", host);
        playUrl += "&contentType=" + referer;
        LogUtils.debug("m3u8", "m3u8Proxy url fixed: " + playUrl);
        return playUrl;
    }

    public long getPushedBytes() {
        return pushedBytes;
    }

    /**
     * With onlyHls it delegates to initOnlyHls. Otherwise it loads the six libraries once, in the
     * listed order. A load failure is logged and not rethrown, and soLoaded stays false, so a
     * later call tries the whole list again.
     */
    public void init(Context context, ArchType archType, boolean onlyHls) throws Exception {
        LogUtils.debug("m3u8", "init, onlyHls:" + onlyHls);
        if (onlyHls) {
            initOnlyHls(context, archType);
        } else {
            if (!this.soLoaded) {
                LogUtils.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
                // Set before the try block, so mode 0 holds even when loading then fails.
                onlyHlsMode = 0;

                try {
                    LogUtils.debug("m3u8", "loading so");

                    System.loadLibrary("glib-2.0");
                    System.loadLibrary("gthread-2.0");
                    System.loadLibrary("drmtsmux");
                    System.loadLibrary("itvdrmmc");
                    System.loadLibrary("uitvenc");
                    System.loadLibrary("uitvsock");
                    LogUtils.debug("m3u8", "loaded so");
                    soLoaded = true;
                } catch (Exception | UnsatisfiedLinkError e) {
                    LogUtils.error("m3u8", "load so failed: " + e.toString());
                }
            }
        }
    }

    /**
     * Loads the ijkplayer libraries through IjkMediaPlayer and then the two libraries shared with
     * the HLS-only paths. The flag, failure handling and retry rules are the same as in init.
     */
    public void initIjk(Context context, ArchType archType, boolean onlyHls) throws Exception {
        LogUtils.debug("m3u8", "initIjk, onlyHls:" + onlyHls);
        if (onlyHls) {
            initIjkOnlyHls(context, archType);
        } else {
            if (!this.ijkLoaded) {
                LogUtils.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
                // Mode 0 set by init takes precedence, so this only moves -1 to 1.
                if (onlyHlsMode != 0) {
                    onlyHlsMode = 1;
                }
                try {
                    LogUtils.debug("m3u8", "loading so(ijk)");

                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                    System.loadLibrary("uitvenc");
                    System.loadLibrary("uitvsock");
                    LogUtils.debug("m3u8", "loaded so(ijk)");
                    ijkLoaded = true;
                } catch (Exception | UnsatisfiedLinkError e) {
                    LogUtils.error("m3u8", "load so failed(ijk): " + e.toString());
                }
            }
        }
    }

    /**
     * Same loading as initIjk's full path, but under its own flag ijkOnlyHlsLoaded, so it loads
     * even after initIjk already ran.
     */
    public void initIjkOnlyHls(Context context, ArchType archType) throws Exception {
        LogUtils.debug("m3u8", "initIjkOnlyHls");
        if (!this.ijkOnlyHlsLoaded) {
            LogUtils.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
            if (onlyHlsMode != 0) {
                onlyHlsMode = 1;
            }
            try {
                LogUtils.debug("m3u8", "loading so(ijk only hls)");

                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                LogUtils.debug("m3u8", "loaded so(ijk only hls)");
                ijkOnlyHlsLoaded = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                LogUtils.error("m3u8", "load so failed(ijk only hls): " + e.toString());
            }
        }
    }

    /**
     * Loads only the two libraries that every init path shares; onlyHlsMode follows the same rule
     * as initIjk.
     */
    public void initOnlyHls(Context context, ArchType archType) throws Exception {
        LogUtils.debug("m3u8", "initOnlyHls");
        if (!this.onlyHlsLoaded) {
            LogUtils.debug("m3u8", "proxy version: " + PlayProxyConfig.version);
            if (onlyHlsMode != 0) {
                onlyHlsMode = 1;
            }
            try {
                LogUtils.debug("m3u8", "loading so(only hls)");

                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                LogUtils.debug("m3u8", "loaded so(only hls)");
                onlyHlsLoaded = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                LogUtils.error("m3u8", "load so failed(only hls): " + e.toString());
            }
        }
    }

    /**
     * Sends only when the monitor host is alive and a client socket exists, and drops the message
     * otherwise. Priorities 6 and 5, the android.util.Log ERROR and WARN levels, get the prefixes
     * "e-" and "w-". tag is not sent, and send failures are swallowed, so logging never throws.
     */
    public void log(int priority, String tag, String msg) {
        if (this.monitorServer != null && this.monitorServer.isAlive() && this.monitorServer.webSocket != null) {
            msg = (priority == 6 ? "e-" : priority == 5 ? "w-" : "") + msg;
            try {
                monitorServer.webSocket.send(msg);
            } catch (IOException e) {
            }
        }
    }

    public boolean m3u8ServerIsAlive() {
        if (m3u8Server == null) {
            return false;
        }
        return m3u8Server.isAlive();
    }

    /**
     * Records one per-second speed, updates the running mean and the 8-slot ring, stamps
     * lastSpeedTimestamp and returns the input unchanged. On the first call after a stop,
     * speedSampleCount is 1, so the mean is just that speed.
     */
    public int setDownloadSpeedLastSecond(int speed) {
        this.speedSampleCount++;

        int avg = 0;
        if (this.speedSampleCount < 2) {
            avg = speed;
        } else {
            // This is a running mean over every per-second sample since the last stop, and
            // PlayProxyConfig.downloadSpeedAvg holds the previous mean. For example, with a previous
            // mean of 100, count 3 and a new speed of 160, the result is (160 + 100*2) / 3 = 120.
            // The long cast keeps the product from overflowing int.
            avg = (int) ((speed + ((long) PlayProxyConfig.downloadSpeedAvg) * (this.speedSampleCount - 1)) / this.speedSampleCount);
        }
        PlayProxyConfig.downloadSpeedAvg = avg;
        // The index wraps before the write, so it always stays in 0..7. Until 8 entries exist, add
        // appends at the end, and the index equals the list size. After that, set overwrites the
        // oldest entry; the ninth sample wraps the index from 8 to 0 and replaces the first.
        if (this.speedSampleIndex > 7) {
            this.speedSampleIndex = 0;
        }
        if (this.downloadSpeedSamples.size() >= 8) {
            this.downloadSpeedSamples.set(this.speedSampleIndex, speed);
        } else {
            this.downloadSpeedSamples.add(speed);
        }
        this.speedSampleIndex++;
        this.lastSpeedTimestamp = TimeUtils.getCurrentTimestamp();
        PlayProxyConfig.downloadSpeedLastSecond = speed;
        return speed;
    }

    /**
     * Same ring scheme as the per-second one with 5 slots, so the sixth sample overwrites slot 0.
     * It has no running mean and no timestamp.
     */
    public void setDownloadSpeedLastTs(int speed) {
        if (this.tsSampleIndex > 4) {
            this.tsSampleIndex = 0;
        }
        if (this.downloadSpeedTsSamples.size() >= 5) {
            this.downloadSpeedTsSamples.set(this.tsSampleIndex, speed);
        } else {
            this.downloadSpeedTsSamples.add(speed);
        }
        this.tsSampleIndex++;
        PlayProxyConfig.downloadSpeedLastTs = speed;
    }

    /**
     * Written under LOCK so getDownloadedBytes, which also takes LOCK, sees the latest value from
     * another thread.
     */
    public void setDownloadedBytes(long downloadedBytes) {
        synchronized (LOCK) {
            this.downloadedBytes = downloadedBytes;
        }
    }

    public void setLostRateLastSecond(float lossRate) {
    }

    public void setOnReceivedListener(OnReceivedListener onReceivedListener) {
        this.onReceivedListener = onReceivedListener;
    }

    public void setPushedBytes(long pushedBytes) {
        this.pushedBytes = pushedBytes;
    }

    public void setUserAgent(String userAgent) {
        PlayProxyConfig.appName = userAgent;
    }

    public void setUserToken(String userToken) {
        PlayProxyConfig.setUserToken(userToken);
    }

    /**
     * An existing server is reused: if it is alive it only logs, and if it is stopped it is
     * restarted. If that restart throws, the method falls through to the scan, which creates a new
     * server on each port from 57757 to 57999 and keeps the first that starts. When every port
     * fails, m3u8Server holds the last instance tried and only an error is logged.
     */
    public void startM3u8Server() {
        if (m3u8Server != null) {
            if (!m3u8Server.isAlive()) {
                try {
                    m3u8Server.start();
                    LogUtils.debug("m3u8", "m3u8 proxy started, port: " + String.valueOf(m3u8Server.getListeningPort()));
                    return;
                } catch (IOException e) {
                }
            } else {
                LogUtils.debug("m3u8", "m3u8 proxy started, port: " + String.valueOf(m3u8Server.getListeningPort()));
                return;
            }
        }
        for (int port = 57757; port < 58000; ++port) {
            try {
                m3u8Server = new M3u8HttpServer(port);
                m3u8Server.start();
                LogUtils.debug("m3u8", "m3u8 proxy started, port: " + String.valueOf(port));
                return;
            } catch (IOException e) {
                LogUtils.warn("m3u8", "launch m3u8 proxy failed，port: " + String.valueOf(port));
                continue;
            }
        }
        LogUtils.error("m3u8", "retried many times, launch m3u8 proxy failed");
    }

    public String startMonitorProxy() {
        startM3u8Server();
        startMonitorServer();
        String ip = NetUtils.getLocalHostIp();
        PlayProxyConfig.setMonitorAddress(String.format(Locale.US, "ws://%s:%d", ip, monitorServer.getListeningPort()));
        return String.format(Locale.US, "http://%s:%d/m", ip, m3u8Server.getListeningPort());
    }

    /**
     * Same reuse-then-scan logic as startM3u8Server, over ports 47757 to 47999. The listener is
     * attached only to a newly created host; a reused host keeps the listener it got when it was
     * created.
     */
    public void startMonitorServer() {
        if (monitorServer != null) {
            if (!monitorServer.isAlive()) {
                try {
                    monitorServer.start();
                    return;
                } catch (IOException e) {
                }
            } else {
                return;
            }
        }
        for (int port = 47757; port < 48000; ++port) {
            try {
                monitorServer = new ProxyWebSocketHost(port);
                monitorServer.start();
                monitorServer.setOnReceivedListener(new ProxyWebSocketHost.MessageListener() {
                    @Override
                    public void onReceived(String msg) {
                        notifyReceived(msg);
                    }
                });
                LogUtils.debug("m3u8", "websocket port: " + String.valueOf(port));
                return;
            } catch (IOException e) {
                LogUtils.warn("m3u8", "launch websocket failed, port: " + String.valueOf(port));
                continue;
            }
        }
        LogUtils.error("m3u8", "retried many times, launch websocket failed");
    }

    /**
     * getPlayUrl calls this first, so each play starts with empty speed rings, a zero mean, new
     * PlayProxyConfig session state and a stopped M3u8Manager. downloadedBytes, onlyHlsMode and
     * the load flags survive. The server object is kept and only stopped, so startM3u8Server can
     * restart it.
     */
    public void stopM3u8Proxy() {
        LogUtils.debug("m3u8", "m3u8 proxy stopping");
        this.lossRate = 0;
        this.jitterValue = 0;
        this.rttValue = 0;
        this.lastLostTimestamp = 0;
        this.lostCount = 0;
        this.downloadSpeedTsSamples.clear();
        this.tsSampleIndex = 0;
        this.speedSampleCount = 0;
        this.pushedBytes = 0;
        this.lastSpeedTimestamp = 0;
        this.speedSampleIndex = 0;
        this.downloadSpeedSamples.clear();
        PlayProxyConfig.downloadSpeedLastTs = 0;
        PlayProxyConfig.downloadSpeedAvg = 0;
        PlayProxyConfig.downloadSpeedLastSecond = 0;
        PlayProxyConfig.sessionsByKey = new SparseArray<>();
        PlayProxyConfig.hasLastTimestamp = 0;
        PlayProxyConfig.isLive = false;
        PlayProxyConfig.bufferEndReported = false;

        if (m3u8Server != null) {
            m3u8Server.stop();
        }
        // The native socket is stopped only in mode 0.
        if (onlyHlsMode == 0) {
            NativeSocket.stop(100);
        }

        M3u8Manager.stopM3u8Manager();
        LogUtils.debug("m3u8", "m3u8 proxy stopped");
    }

    /**
     * Requires startMonitorServer to have created monitorServer first.
     */
    public void stopMonitorProxy() {
        monitorServer.stop();
    }

    public String getPlayUrl(String originM3u8Url, ProxyType proxyType, boolean tsProxyOnDemand, int vodSeekTo,
                             boolean needWait) {
        // The delay parameter is rounded down to a multiple of 5 by integer division, so 12
        // becomes 10, and -7 becomes -5 because the division truncates toward zero. A result of 0,
        // for example from 3, removes the parameter. A non-numeric delay throws
        // NumberFormatException out of this method.
        if (!CommonUtils.isNullOrEmpty(CommonUtils.getUrlParam(originM3u8Url, "delay"))) {
            int replacedDelay = Integer.parseInt(CommonUtils.getUrlParam(originM3u8Url, "delay"), 10);
            replacedDelay = replacedDelay / 5 * 5;
            if (replacedDelay == 0) {
                originM3u8Url = CommonUtils.removeUrlParam(originM3u8Url, "delay");
            } else {
                originM3u8Url = CommonUtils.replaceUrlParam(originM3u8Url, "delay", String.valueOf(replacedDelay));
            }
            LogUtils.debug("m3u8", "m3u8 url(adjusted): " + originM3u8Url);
        }

        this.playRequested = true;

        // Order matters: stop first so the previous session's manager, native socket and counters
        // are cleared, then restart the server, which stopM3u8Proxy just stopped, and reset
        // NativeSocket before a new start.
        stopM3u8Proxy();
        startM3u8Server();

        NativeSocket.resetFields();

        if (originM3u8Url.toLowerCase().startsWith("udp")) {
            try {
                //udp://[fe80::222:ffff:fefe:1%2]:1234
                //udp://@[fe80::222:ffff:fefe:1%2]:1234

                String urlAddress = originM3u8Url.substring(6);
                if (originM3u8Url.toLowerCase().startsWith("udp://@")) {
                    urlAddress = originM3u8Url.substring(7);
                }

                String edgeIp = "";
                int edgePort = 0;
                // For a bracketed IPv6 host with a port, the host is everything before the last
                // colon, brackets included; "[fe80::1%2]:1234" gives host "[fe80::1%2]" and port
                // 1234.
                if (urlAddress.contains("]")) {
                    if (urlAddress.contains("]:")) {
                        edgeIp = urlAddress.substring(0, urlAddress.lastIndexOf(":"));
                        edgePort = Integer.valueOf(urlAddress.substring(urlAddress.lastIndexOf(":") + 1), 10);
                    } else {
                        edgePort = Integer.valueOf(originM3u8Url.substring(7), 10);
                    }
                } else {
                    if (urlAddress.contains(":")) {
                        edgeIp = urlAddress.split(":")[0];
                        edgePort = Integer.valueOf(urlAddress.split(":")[1], 10);
                    } else {
                        edgePort = Integer.valueOf(urlAddress, 10);
                    }
                }
                LogUtils.debug("m3u8", String.format(Locale.US, "udp address: %s", originM3u8Url));

                if (CommonUtils.isNullOrEmpty(edgeIp)) {
                    NativeSocket.start("127.0.0.1", edgePort, "", 0, "", 0, PlayProxyConfig.socketTimeoutMs);
                } else {
                    NativeSocket.start(edgeIp, edgePort, "", 0, "", 0, PlayProxyConfig.socketTimeoutMs);
                }
            } catch (Exception e) {
                LogUtils.debug("m3u8", String.format(Locale.US, "init multi failed: %s", e.toString()));
            }
        } else if (originM3u8Url.toLowerCase().startsWith("multi")) {
            // multi://ip:225.0.1.13/port:5000/mcache:225.0.1.9/mcacheport:12345/bakip:225.0.1.99/bakport:55555
            // multi://ip:225.0.1.13/port:5000
            String ip = "";
            int port = 0;
            String mcacheIp = "";
            int mcachePort = 0;
            String bakIp = "";
            int bakPort = 0;
            for (String section : originM3u8Url.split("/")) {
                String[] params = section.toLowerCase().split(":");
                if (params.length > 1) {
                    if (params[0].equalsIgnoreCase("ip")) {
                        ip = section.substring(3);
                    } else if (params[0].equalsIgnoreCase("port")) {
                        port = Integer.parseInt(params[1], 10);
                    } else if (params[0].equalsIgnoreCase("mcache")) {
                        mcacheIp = section.substring(7);
                    } else if (params[0].equalsIgnoreCase("mcacheport")) {
                        mcachePort = Integer.parseInt(params[1], 10);
                    } else if (params[0].equalsIgnoreCase("bakip")) {
                        bakIp = section.substring(6);
                    } else if (params[0].equalsIgnoreCase("bakport")) {
                        bakPort = Integer.parseInt(params[1], 10);
                    }
                }
            }

            // Without a host and a nonzero port, no socket is started, but the multiUrl address is
            // still built and returned.
            if (ip.equalsIgnoreCase("") || port == 0) {
                LogUtils.error("m3u8", "parse udp address failed: " + originM3u8Url);
            } else {
                LogUtils.debug("m3u8", String.format(Locale.US, "udp multi address: %s, %d, %s, %d, %s, %d", ip, port, mcacheIp, mcachePort, bakIp, bakPort));

                if (CommonUtils.isNullOrEmpty(ip)) {
                    NativeSocket.start("127.0.0.1", port, mcacheIp, mcachePort, bakIp, bakPort, PlayProxyConfig.socketTimeoutMs);
                } else {
                    NativeSocket.start(ip, port, mcacheIp, mcachePort, bakIp, bakPort, PlayProxyConfig.socketTimeoutMs);
                }
            }
        } else {
            // "http" also matches "https". A .ts address starts no manager and is served through
            // the tsUrl parameter below; local and file addresses also start nothing here.
            if (originM3u8Url.toLowerCase().startsWith("http") && !originM3u8Url.toLowerCase().endsWith(".ts")) {
                M3u8Manager.startM3u8Manager(originM3u8Url, proxyType);
            } else if (originM3u8Url.toLowerCase().startsWith("taskid")) {
                // taskid://<resourceId>|<id>|<bitrate>[@<saveDir>]
                String offlineTaskId = originM3u8Url.substring(9);
                if (!offlineTaskId.contains("@")) {
                    OfflineTask task = OfflineTaskStore.findTask(null, offlineTaskId);
                    if (task == null) {
                        LogUtils.debug("m3u8", "not found, taskId:" + offlineTaskId);
                        return "";
                    }
                    M3u8Manager.startM3u8ManagerOffline(task);
                } else {
                    // With "@", a task is built directly. resourceId is the first "|"-separated
                    // field, and bitrate is parsed from the second field, defaulting to 0 if it is
                    // not an integer. An id without "|" throws ArrayIndexOutOfBoundsException.
                    String offlineTsDir = offlineTaskId.substring(offlineTaskId.indexOf("@") + 1);
                    offlineTaskId = offlineTaskId.substring(0, offlineTaskId.indexOf("@"));
                    OfflineTask task = new OfflineTask();
                    task.setTaskId(offlineTaskId);
                    task.setResourceId(offlineTaskId.split("\\|")[0]);
                    task.setBitrate(CommonUtils.stringToInt(offlineTaskId.split("\\|")[1], 0));
                    task.setSaveDir(offlineTsDir);
                    M3u8Manager.startM3u8ManagerOffline(task);
                }
            } else if (originM3u8Url.toLowerCase().startsWith("mediaid")) {
                M3u8Manager.startM3u8Manager(originM3u8Url, proxyType);
            } else if (originM3u8Url.toLowerCase().startsWith("channelid")) {
                M3u8Manager.startM3u8Manager(originM3u8Url, proxyType);
            }
        }

        String m3u8Url = "";
        if (originM3u8Url.toLowerCase().startsWith("http")) {
            if (originM3u8Url.toLowerCase().endsWith(".ts")) {
                m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/?tsUrl=%s",
                        m3u8Server.getListeningPort(),
                        URLEncoder.encode(originM3u8Url));
            } else {
                m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                        m3u8Server.getListeningPort(),
                        URLEncoder.encode(originM3u8Url),
                        proxyType.ordinal(),
                        tsProxyOnDemand,
                        needWait,
                        vodSeekTo);
            }
        } else if (originM3u8Url.toLowerCase().startsWith("local")) {
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/?localUrl=%s",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url));
        } else if (originM3u8Url.toLowerCase().startsWith("udp")) {
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/?udpUrl=%s&ism=0&needWait=%b",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url),
                    needWait);
        } else if (originM3u8Url.toLowerCase().startsWith("multi")) {
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/?multiUrl=%s&ism=0&needWait=%b",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url),
                    needWait);
        } else if (originM3u8Url.toLowerCase().startsWith("file")) {
            m3u8Url = String.format(Locale.US, "http://{0}:%d/?fileUrl=%s",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url));
        } else if (originM3u8Url.toLowerCase().startsWith("taskid")) {
            // Carries no source parameter because the task was already handed to M3u8Manager
            // above.
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/m3u8offline",
                    m3u8Server.getListeningPort());
        } else if (originM3u8Url.toLowerCase().startsWith("mediaid")) {
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url),
                    proxyType.ordinal(),
                    tsProxyOnDemand,
                    needWait,
                    vodSeekTo);
        } else if (originM3u8Url.toLowerCase().startsWith("channelid")) {
            m3u8Url = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                    m3u8Server.getListeningPort(),
                    URLEncoder.encode(originM3u8Url),
                    proxyType.ordinal(),
                    tsProxyOnDemand,
                    needWait,
                    vodSeekTo);
        }

        LogUtils.debug("m3u8", "m3u8Proxy url: " + m3u8Url);
        return m3u8Url;
    }

    public String getPlayUrlOffline(String ppvsTaskId, String offlineDir) {
        this.offlineTaskId = ppvsTaskId;
        String originUrl = "taskid://" + ppvsTaskId;
        String m3u8Url = getPlayUrl(originUrl, ProxyType.Unavailable, false, 0);
        if (!CommonUtils.isNullOrEmpty(offlineDir)) {
            originUrl = "taskid://" + ppvsTaskId + "@" + offlineDir;
            m3u8Url = getPlayUrl(originUrl, ProxyType.Unavailable, false, 0);
        }
        LogUtils.debug("m3u8", "m3u8Url: " + m3u8Url);
        return m3u8Url;
    }

    /**
     * Play URLs for another device on the LAN (DLNA push): the proxy is addressed by this device's
     * LAN IP, and the playlist it rebuilds names its segment (tsProxyType 1) or key (tsProxyType 0)
     * URLs on that address too.
     */
    public static String getPushUrl(String url, int proxyType, int tsProxyType) {
        // ProxyType.values()[proxyType] throws ArrayIndexOutOfBoundsException when proxyType is
        // not a valid ordinal.
        String playUrl = M3u8Proxy.getInstance().getPlayUrl(url, ProxyType.values()[proxyType], false, 0);
        String localIp = NetUtils.getLocalHostIp();
        if (CommonUtils.isNullOrEmpty(playUrl) || CommonUtils.isNullOrEmpty(localIp)) {
            return playUrl;
        }
        playUrl = playUrl.replace("127.0.0.1", localIp)
                + "&localIp=" + URLEncoder.encode(localIp) + "&tsProxyType=" + tsProxyType;
        LogUtils.debug("m3u8", "m3u8Proxy push url: " + playUrl);
        return playUrl;
    }

    /**
     * The nested holder delays creating INSTANCE until getInstance first touches it.
     */
    public static class InstanceHolder {
        public static final M3u8Proxy INSTANCE = new M3u8Proxy();

        private InstanceHolder() {
        }
    }
}
