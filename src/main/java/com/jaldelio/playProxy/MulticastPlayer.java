/*
 * Plays live and on-demand streams through an IjkMediaPlayer. It handles raw udp and parsed multi
 * URLs itself and sends other URLs through the base class's initDataSource. setDataSourceInternal
 * picks the play URL, an optional fcc URL and the player options, partly from shared
 * PlayProxyConfig values that setUdpParams fills in, so setUdpParams has to run first for those
 * values to count. For udp live streams, prepareAsync starts a daemon timer whose task polls
 * _getMulticastInfo every statsIntervalMs and copies the JSON statistics into the fields the
 * getters return. That task can switch once to a backup multicast address, and stopStatsTimer ends
 * it before the player is stopped, reset or released.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.TimeUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 多播播放器（IJKPlayer）
 *
 */
public class MulticastPlayer extends MediaPlayerPlus implements
        IjkMediaPlayer.OnInfoListener,
        IjkMediaPlayer.OnPreparedListener,
        IjkMediaPlayer.OnErrorListener,
        IjkMediaPlayer.OnCompletionListener,
        IjkMediaPlayer.OnVideoSizeChangedListener {

    /**
     * The single native player that every playback, option and statistics call goes to; it is
     * created once in the constructor and kept across reset.
     */
    private IjkMediaPlayer player;

    /**
     * Only one of surfaceHolder and displaySurface is non-null at a time, so switchToBackupUdp can
     * reattach whichever output was last set after player.reset() clears it.
     */
    private SurfaceHolder surfaceHolder;
    private Surface displaySurface;

    private String currentUrl = "";
    private int videoWidth = 0;
    private int videoHeight = 0;
    private long lastSpeedUpdateTime = 0; // 上次下载速度更新时间(ms)
    /**
     * Time of the last prepareAsync; the stats task measures the first-package timeout from here
     * against PlayProxyConfig.socketTimeoutMs.
     */
    private long prepareTimestamp = 0;
    private boolean firstPackageReceived = false; // 是否收到首包数据

    // Multicast
    public boolean fccActive = false; // 是否多播FCC
    public String networkDevice = ""; // 指定的多播网卡
    /**
     * Raw JSON text from the last _getMulticastInfo poll; the numeric fields below are parsed from
     * it on each tick.
     */
    private String multicastInfo = "";
    private int downloadSpeed = 0;
    private float lostRateLastSecond = 0;
    private float lostRateMax = 0;
    private float lostRateAvg = 0;
    private int mcDelayTime = 0; // ms
    private int liveServerTime = 0;
    /**
     * Stays -1 until a stats tick reads the FCCEnabled value; getFCCEnabled returns it only while
     * FCC is enabled and active.
     */
    private int fccEnabledFlag = -1;

    // 多播地址
    public String udpAddress = "";
    public String rtpAddress = "";
    public String rtspAddress = "";
    public String httpAddress = "";
    public String hlsAddress = "";
    /**
     * Filled by the segment parser in setDataSourceInternal for multi URLs; a port of 0 or an
     * empty address means the segment was missing.
     */
    private String multicastAddress = "";
    private int multicastPort = 0;
    private String mcacheAddress = "";
    private int mcachePort = 0;
    private String backupAddress = "";
    private int backupPort = 0;
    /**
     * While true, switchToBackupUdp does nothing; it is cleared only for a multi URL that has a
     * full backup address with bakMultiRole 0, and set again on the first switch, so at most one
     * backup attempt is made.
     */
    private boolean backupDisabled = true;
    /**
     * Stays -1 unless a freq segment is given; values of 20000 or more raise the probesize option.
     */
    private int multicastFreq = -1;


    private java.util.Timer statsTimer = null;
    private TimerTask statsTask = null;
    /**
     * Cleared at the start of each stats run and set at its end, so stopStatsTimer can wait for a
     * run in progress.
     */
    private boolean statsTaskDone = true;
    /**
     * Used both as the timer delay and period, and as the number of milliseconds added to
     * lostPackageCount for each silent tick.
     */
    private int statsIntervalMs = 40;

    /**
     * Counts milliseconds of zero download speed after the first package, not packets; it is
     * compared with socketTimeoutMs.
     */
    private int lostPackageCount = 0;

    /**
     * Defaults to automatic architecture selection and to not bypassing the proxy.
     */
    public MulticastPlayer(Context context) throws Exception {
        this(context, ArchType.automatic, false);
    }

    public MulticastPlayer(Context context, boolean isBypassProxy) throws Exception {
        this(context, ArchType.automatic, isBypassProxy);
    }

    /**
     * Registers this object as all five listeners, so the native player's events reach the on*
     * methods at the end of the class.
     */
    public MulticastPlayer(Context context, ArchType archType, boolean isBypassProxy) throws Exception {

        super(context, archType, isBypassProxy);

        player = new IjkMediaPlayer();

        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    /**
     * Does nothing; preparation only happens through prepareAsync, which also starts the stats
     * timer.
     */
    @Override
    public void prepare() {

    }

    /**
     * Picks one of four paths by URL prefix: rtsp/rtp goes straight to the player with no options,
     * udp is played as given, multi is parsed into multicast, mcache and backup parts, and
     * anything else goes through initDataSource. Integer.parseInt on a non-numeric freq, port,
     * mcacheport or bakport value throws NumberFormatException, which leaves this method as the
     * declared IllegalArgumentException.
     */
    @Override
    public void setDataSourceInternal(String url, ProxyType proxyType, boolean closeProxy,
                                      boolean closeLocalProxy, int localPort,
                                      String filterKeys) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodeException {

        // rtsp/rtp 不使用代理
        if (url.toLowerCase().startsWith("rtsp") || url.toLowerCase().startsWith("rtp")) {
            LogUtils.d("m3u8", String.format(Locale.US, "proxyType %d -> %d", proxyType.getValue(), ProxyType.Unavailable.getValue()));
            proxyType = ProxyType.Unavailable;
        }

        // Written to shared static config, so it affects every user of PlayProxyConfig and not
        // only this player.
        PlayProxyConfig.isClosed = closeProxy;
        LogUtils.d("m3u8", String.format(Locale.US, "set ijk data source, %s, %d, %b, %b, %d, %s", url, proxyType.getValue(),
                closeProxy, closeLocalProxy, localPort, filterKeys));

        // Resets base-class state before any new URL is chosen, so nothing from the previous
        // source carries over.
        this.resetState();

        if (proxyType == ProxyType.Unavailable) {
            this.setDataSource(url);
        } else {

            String playUrl = url;

            if (url.toLowerCase().startsWith("udp")) {

                // isUdpLive makes prepareAsync start the stats timer; the udp path never uses a
                // backup, so the automatic switch stays off.
                isUdpLive = true;
                backupDisabled = true;
                playUrl = url;
                LogUtils.d("m3u8", String.format(Locale.US, "udp address: %s", playUrl));
            } else if (url.toLowerCase().startsWith("multi")) {

                isUdpLive = true;

                // Clears the previous multi URL's parsed parts so that a segment missing from this
                // URL reads as empty or 0 instead of keeping the old value.
                multicastAddress = "";
                multicastPort = 0;
                mcacheAddress = "";
                mcachePort = 0;
                backupAddress = "";
                backupPort = 0;
                multicastFreq = -1;

                String installUrl = url;
                // The URL is split on "/" into segments shaped "key:value"; a segment without a
                // colon, such as the scheme part, gives one piece and is skipped.
                String[] installUrlPiece = installUrl.split("/");

                for (String segment : installUrlPiece) {

                    // Keys match regardless of case and numbers come from the lower-cased piece,
                    // e.g. "PORT:5000" gives multicastPort 5000.
                    String[] segmentPiece = segment.toLowerCase().split(":");
                    if (segmentPiece.length > 1) {

                        if (segmentPiece[0].equalsIgnoreCase("freq"))
                            multicastFreq = Integer.parseInt(segmentPiece[1], 10);
                        // Addresses are cut from the original segment after the key and its colon
                        // (3 characters for "ip:", 7 for "mcache:", 6 for "bakip:"), so they keep
                        // their case and any later colons; "mcacheport" is a different key from
                        // "mcache".
                        if (segmentPiece[0].equalsIgnoreCase("ip"))
                            multicastAddress = segment.substring(3);
                        if (segmentPiece[0].equalsIgnoreCase("port"))
                            multicastPort = Integer.parseInt(segmentPiece[1], 10);
                        if (segmentPiece[0].equalsIgnoreCase("mcache"))
                            mcacheAddress = segment.substring(7);
                        if (segmentPiece[0].equalsIgnoreCase("mcacheport"))
                            mcachePort = Integer.parseInt(segmentPiece[1], 10);
                        if (segmentPiece[0].equalsIgnoreCase("bakip"))
                            backupAddress = segment.substring(6);
                        if (segmentPiece[0].equalsIgnoreCase("bakport"))
                            backupPort = Integer.parseInt(segmentPiece[1], 10);
                    }
                }

                // Without a backup, the shared bakMultiRole is forced to 0 so that neither the
                // play URL nor the fcc URL below picks the backup.
                if (backupAddress.equalsIgnoreCase("") || backupPort == 0) {
                    // 强制单发
                    LogUtils.d("m3u8", String.format(Locale.US, "no bakip or bakport, so bakMultiRole adjust to 0"));
                    PlayProxyConfig.bakMultiRole = 0;
                }
                // Without both a multicast address and port, no udp play URL is built and playUrl
                // keeps the original multi URL, and fccActive is not changed here.
                if (multicastAddress.equalsIgnoreCase("") || multicastPort == 0) {
                    LogUtils.e("m3u8", "parse udp address failed: " + url);
                } else {

                    LogUtils.d("m3u8", String.format(Locale.US, "udp multi address: %s, %d, %s, %d, %s, %d, %d", multicastAddress, multicastPort,
                            mcacheAddress, mcachePort, backupAddress, backupPort, multicastFreq));

                    if (CommonUtils.isNullOrEmpty(multicastAddress)) {
                        playUrl = "udp://" + String.valueOf(multicastPort);
                    } else {
                        playUrl = "udp://" + multicastAddress + ":" + String.valueOf(multicastPort);

                        // 判断是否切换为备播地址
                        if(PlayProxyConfig.bakMultiRole == 1 || PlayProxyConfig.bakMultiRole == 2)
                            playUrl = "udp://" + backupAddress + ":" + String.valueOf(backupPort);
                    }
                    if (!CommonUtils.isNullOrEmpty(mcacheAddress) && mcachePort > 0 && PlayProxyConfig.enableFcc) {
                        // FCC is used only when an mcache address and port are given and
                        // enableFcc (enableMCC) is on. bakMultiRole 1 appends the main stream
                        // to the fcc URL, and 2 appends the backup.
                        fccActive = true;
                        String fccUrl = String.format(Locale.US, "fcc://%s:%d", mcacheAddress, mcachePort);
                        // 判断是否切换为备播地址
                        if (PlayProxyConfig.bakMultiRole == 1)
                            fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, multicastAddress, multicastPort);
                        else if (PlayProxyConfig.bakMultiRole == 2)
                            fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, backupAddress, backupPort);
                        LogUtils.d("m3u8", String.format(Locale.US, "fcc url: %s", fccUrl));
                        player._setFccUrl(fccUrl);
                    } else {
                        fccActive = false;
                    }
                }

                // The automatic switch in switchToBackupUdp is allowed only with a full backup
                // address and only when bakMultiRole is 0, i.e. the main stream was chosen.
                if (CommonUtils.isNullOrEmpty(backupAddress) || backupPort <= 0 || PlayProxyConfig.bakMultiRole != 0) {
                    // 强制单发
                    backupDisabled = true;
                } else {
                    backupDisabled = false;
                }

                LogUtils.d("m3u8", String.format(Locale.US, "udp address: %s", playUrl));
            } else {
                isUdpLive = false;
                playUrl = initDataSource(url, proxyType, closeProxy, closeLocalProxy, localPort, filterKeys);
                currentUrl = playUrl;
            }

            // These options are set only on the udp, multi and proxied paths, and
            // switchToBackupUdp sets the same list again after its reset.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt");

            if (!CommonUtils.isNullOrEmpty(networkDevice)) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "network_device", networkDevice); // 指定多播网卡
            }

            if (multicastFreq >= 20000) {
                // 增大探测数据大小
                LogUtils.d("m3u8", String.format(Locale.US, "set probesize: %d", 10000000));
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10000000);
            }

            // Passes the chosen URL to the player and sets dataSourceSet through the override
            // below.
            this.setDataSource(playUrl);
        }
    }

    /**
     * Resets the first-package and silence tracking before preparing, because the stats task
     * measures both timeouts from this point.
     */
    @Override
    public void prepareAsync() {

        prepareTimestamp = TimeUtils.getCurrentTimestamp();
        firstPackageReceived = false;
        lostPackageCount = 0;
        player.prepareAsync();

        // Only udp and multi sources get statistics polling, since isUdpLive is set to true only
        // on those paths.
        if (isUdpLive) {
            startStatsTimer();
        }
    }

    @Override
    public void start() {
        player.start();
    }

    /**
     * Stops the stats task first so it no longer calls _getMulticastInfo on a player that is
     * stopping.
     */
    @Override
    public void playerStop() {
        LogUtils.d("m3u8", "ijkplayer stopping");
        stopStatsTimer();
        player.stop();
        LogUtils.d("m3u8", "ijkplayer stopped");
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void playerRelease() {
        LogUtils.d("m3u8", "ijkplayer releasing");
        stopStatsTimer();
        LogUtils.d("m3u8", "IjkMediaPlayer release start");
        player.release();
        LogUtils.d("m3u8", "IjkMediaPlayer release end");
        // The base class is released only after the native player.
        super.releaseMediaPlayer();
        LogUtils.d("m3u8", "ijkplayer released");
    }

    /**
     * Like playerStop, the timer is stopped before the native reset so that no poll runs during
     * it.
     */
    @Override
    public void playerReset() {
        LogUtils.d("m3u8", "ijkplayer resetting");
        stopStatsTimer();
        player.reset();
        LogUtils.d("m3u8", "ijkplayer reset");
    }

    /**
     * Setting a holder clears any direct surface, so a backup switch reattaches the holder.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        surfaceHolder = sh;
        displaySurface = null;
        player.setDisplay(sh);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        // Adds the base class's positionOffset to the native position, e.g. native 1200 ms with
        // offset 3000 gives 4200; getCurrentPositionSystem returns the raw 1200.
        int currentTime = 0;
        if (player != null) {
            currentTime = (int)player.getCurrentPosition() + positionOffset;
        }
        return currentTime;
    }

    @Override
    public int getCurrentPositionSystem() {
        int currentTime = 0;
        if (player != null) {
            currentTime = (int) player.getCurrentPosition();
        }
        return currentTime;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (player != null) {
            duration = (int) player.getDuration();
        }
        return duration;
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (player != null) {
            playing = player.isPlaying();
        }
        return playing;
    }


    @Override
    public void setVideoScalingMode(int mode) {
    }

    @Override
    public void setAudioIdentifier(int index) {
        player._setAudioIdentifier(index);
    }

    @Override
    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    @Override
    public void seekAtStart(long seekAt) {
        LogUtils.d("m3u8", String.format(Locale.US, "set ijkplayer seek-at-start:%d", seekAt));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", seekAt);
    }

    @Override
    public void vFrameAtBuffering(int nVFrameAtBuffering) {
        LogUtils.d("m3u8", String.format(Locale.US, "set ijkplayer vframe-at-buffering:%d", nVFrameAtBuffering));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vframe-at-buffering", nVFrameAtBuffering);
    }

    @Override
    public void setDataSource(String url) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The flag is set before the native call, so it reads true even if player.setDataSource
        // throws.
        dataSourceSet = true;
        player.setDataSource(url);
    }

    /**
     * Writes into shared static PlayProxyConfig: socketTimeoutMs becomes both the first-package
     * timeout and the silence timeout in the stats task, and enableFcc is read when
     * setDataSourceInternal decides on FCC.
     */
    @Override
    public void setUdpParams(int udpTimeout, float udpLostRate, int udpStraightLost, String multiNetworkDevice, int nStartPlayBuffer,
                             boolean enableMCC) {

        LogUtils.d("m3u8", String.format(Locale.US, "udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d, multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b",
                udpTimeout, udpLostRate, udpStraightLost, multiNetworkDevice, nStartPlayBuffer, enableMCC));

        // 始终使用udpTimeout 进行出错处理
        PlayProxyConfig.socketTimeoutMs = udpTimeout;
        PlayProxyConfig.udpLostRate = udpLostRate;
        PlayProxyConfig.udpStraightLost = udpStraightLost;
        PlayProxyConfig.udpStartPlayBuffer = nStartPlayBuffer;
        // enableFcc is read again by getFCCEnabled, so changing it later changes what that method
        // reports.
        PlayProxyConfig.enableFcc = enableMCC;
        networkDevice = multiNetworkDevice;

        PlayProxyConfig.localHost = null;
    }

    @Override
    public void setUdpDrmParams(String drmType, String drmName, String drmPassword, String drmClientID, String drmSharedkey) {

    }

    /**
     * Setting a surface clears the holder, so a backup switch reattaches the surface instead.
     */
    @Override
    public void setSurface(Surface surface) {
        surfaceHolder = null;
        displaySurface = surface;
        player.setSurface(surface);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    /**
     * Stays 0 until the first onVideoSizeChanged callback.
     */
    @Override
    public int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public float getLostRateLastSecond() {
        return this.lostRateLastSecond;
    }

    /**
     * Resets the native counters; the cached lost-rate fields keep their values until the next
     * stats tick overwrites them.
     */
    @Override
    public void clearLostRate() {
        player.resetLostRate();
    }

    @Override
    public float getLostRateMax() {
        return this.lostRateMax;
    }

    @Override
    public float getLostRateAvg() {
        return this.lostRateAvg;
    }

    @Override
    public float getLostRateAvgLast8Seconds() {
        return this.lostRateAvg;
    }

    /**
     * Byte counts are not available from this player, so -1 is returned.
     */
    @Override
    public long getReceivedBytes() {
        return -1;
    }

    @Override
    public long getLostBytes() {
        return -1;
    }

    @Override
    public int getLiveServerTime() {
        return liveServerTime;
    }

    /**
     * Returns the native FCCEnabled value (-1 before any tick) only when FCC is enabled in the
     * config and the current source set up an fcc URL; otherwise it returns 2.
     */
    @Override
    public int getFCCEnabled() {
        if (PlayProxyConfig.enableFcc && fccActive)
            return fccEnabledFlag;
        else
            return 2; // 始终不使用fcc
    }

    /**
     * Any earlier timer is stopped first, so only one stats task runs at a time; the task runs on
     * the timer thread and writes fields that the getters read from other threads.
     */
    private void startStatsTimer() {
        stopStatsTimer();
        statsTask = new TimerTask() {
            @Override
            public void run() {
                statsTaskDone = false;
                try {
                    multicastInfo = player._getMulticastInfo();
                    LogUtils.v("m3u8", String.format(Locale.US, "_getMulticastInfo: %s", multicastInfo));
                    // A poll whose JSON is missing any key throws into the catch below, and the
                    // fields read after that key keep their previous values for that tick.
                    JSONObject jsonArray = new JSONObject(multicastInfo);

                    downloadSpeed = jsonArray.getInt("DownloadSpeed");
                    lostRateLastSecond = (float) jsonArray.getDouble("CurrentLostRate");
                    lostRateMax = (float) jsonArray.getDouble("MaxLostRate");
                    lostRateAvg = (float) jsonArray.getDouble("AvgLostRate");
                    mcDelayTime = jsonArray.getInt("MCDelayTime");
                    liveServerTime = jsonArray.getInt("LiveServerTime");
                    fccEnabledFlag = jsonArray.getInt("FCCEnabled");

                    if (mcDelayTime > 0) {
                        // Only positive delays move firstSampleTime; with playStartTime 5000 and a delay
                        // of 300 it becomes 5300.
                        PlayProxyConfig.firstSampleTime = PlayProxyConfig.playStartTime + mcDelayTime;
                    }

                    long lastTimestamp = TimeUtils.getCurrentTimestamp();
                    // 每1000ms更新一次
                    if ((lastTimestamp - lastSpeedUpdateTime) > 1000) {

                        // Sent at most once per second; because lastSpeedUpdateTime starts at 0,
                        // the first tick always sends. The value passed is downloadSpeed divided
                        // by 8.
                        M3u8Proxy.getInstance().setDownloadSpeedLastSecond(downloadSpeed / 8);
                        lastSpeedUpdateTime = lastTimestamp;
                    }

                    // The first tick with a positive speed marks the stream as started and logs
                    // the current multicast delay once.
                    if (!firstPackageReceived && downloadSpeed > 0) {

                        firstPackageReceived = true;
                        LogUtils.d("m3u8", String.format(Locale.US, "received first package: %d ms", mcDelayTime));
                        LogUtils.i("m3u8_info_throw_MultiDelay", String.valueOf(mcDelayTime));
                    }
                    // With socketTimeoutMs 3000 and no data, this fires on the first tick after
                    // 3000 ms from prepareAsync; a successful switch calls prepareAsync again,
                    // which resets the start time and the counters.
                    if (!firstPackageReceived) {
                        if ((lastTimestamp - prepareTimestamp) > PlayProxyConfig.socketTimeoutMs) {
                            if (!switchToBackupUdp(String.valueOf(2001))) {
                                LogUtils.e("m3u8_err_throw", String.valueOf(2001));
                                stopStatsTimer();
                            }
                        }
                    }

                    // switchToBackupUdp only acts on code 2001, so here it returns false, and
                    // reaching the loss-rate limit always logs 2103 and stops polling.
                    if(lostRateLastSecond >= PlayProxyConfig.udpLostRate) {
                        if (!switchToBackupUdp(String.valueOf(2103))) {
                            LogUtils.e("m3u8_err_throw", String.valueOf(2103));
                            stopStatsTimer();
                        }
                    }

                    // Each silent tick adds 40 ms, so with socketTimeoutMs 3000 the limit is
                    // passed after 76 silent ticks (3040 ms); any tick with data resets the count.
                    if(firstPackageReceived && downloadSpeed <= 0) {
                        lostPackageCount += statsIntervalMs;
                    } else {
                        lostPackageCount = 0;
                    }
                    if(lostPackageCount > PlayProxyConfig.socketTimeoutMs) {
                        // Like code 2103, code 2101 never switches to the backup, so this path
                        // logs the code and stops polling.
                        if (!switchToBackupUdp(String.valueOf(2101))) {
                            LogUtils.e("m3u8_err_throw", String.valueOf(2101));
                            stopStatsTimer();
                        }
                    }
                } catch (Exception e) {
                    // A failed poll or parse is only logged; the timer keeps running and tries
                    // again on the next tick.
                    LogUtils.w("m3u8", "_getMulticastInfo failed: " + e.toString());
                }

                statsTaskDone = true;
            }
        };
        // A daemon timer, so it does not keep the process alive; its first run comes after one
        // interval.
        statsTimer = new java.util.Timer(true);
        statsTimer.schedule(statsTask, statsIntervalMs, statsIntervalMs);
    }

    /**
     * Cancels the task and timer and then waits in 10 ms steps for a running poll to finish. When
     * reached from the stats task itself through switchToBackupUdp, statsTaskDone is still false,
     * so the loop uses all 20 steps before returning.
     */
    private synchronized void stopStatsTimer() {

        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }

        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer.purge();
            statsTimer = null;
        }

        LogUtils.d("m3u8", "stop ijk timer start");
        int timerOutCount = 0;
        while(!statsTaskDone && timerOutCount < 20) { // 至多最多等待200ms
            timerOutCount++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d("m3u8", "stop ijk timer end");
    }

    /**
     * Switches only on code 2001, only while a backup is allowed and only while the stats timer
     * exists; any other case returns false, and the caller then logs the code and stops polling.
     * On success it rebuilds the player for the backup udp URL and prepares it again.
     */
    private synchronized boolean switchToBackupUdp(String e) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        if(backupDisabled || !e.equalsIgnoreCase("2001") || statsTimer == null)
            return false;

        // 尝试一次备播
        backupDisabled = true;
        // The backup URL is always built from bakip and bakport; fcc is not set up again for it.
        String playUrl = "udp://" + backupAddress + ":" + String.valueOf(backupPort);

        LogUtils.w("m3u8", "error: " + e + ", ready to play backup udp");

        LogUtils.d("m3u8", String.format(Locale.US, "udp backup address: %s", playUrl));
        // reset clears the native player's output and options, so the surface or holder and the
        // options have to be applied again before the new data source.
        player.reset();


        // Uses whichever output was set last, since setDisplay and setSurface each clear the
        // other.
        if (displaySurface != null)
            player.setSurface(displaySurface);
        else
            player.setDisplay(surfaceHolder);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt");

        if (!CommonUtils.isNullOrEmpty(networkDevice)) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "network_device", networkDevice); // 指定多播网卡
        }

        if (multicastFreq >= 20000) {
            // 增大探测数据大小
            LogUtils.d("m3u8", String.format(Locale.US, "set probesize: %d", 10000000));
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10000000);
        }

        setDataSource(playUrl);
        // Goes through this class's prepareAsync, which resets the counters and restarts the stats
        // timer, so the running task's timer is replaced.
        prepareAsync();

        return true;
    }

    /**
     * Forwards to the base class; returning false tells the native player the event was not fully
     * handled.
     */
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        super.performInfo(this, i, i1);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        super.performPrepared(this);
    }

    /**
     * Returning false after forwarding lets the native player go on with its own error handling,
     * including a completion callback.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        super.performError(this, i, i1);
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        super.performCompletion(this);
    }

    /**
     * Only the pixel size is kept; the sample aspect ratio values are not stored.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        this.videoWidth = width;
        this.videoHeight = height;
        LogUtils.d("m3u8", String.format(Locale.US, "onVideoSizeChanged: %d*%d", width, height));
    }
}
