/*
 * Plays a stream on one background player thread that every instance shares. start() checks the
 * bundle, gets the URL from the subclass's buildPlayUrl, records the start offset and posts
 * prepareAndStart. That task tears down any previous player, configures a new one, sets the data
 * source and prepares it asynchronously; handlePrepared then attaches the surface, seeks and
 * starts. stop(), pause(), resume(), seek() and getDuration() also post their player calls to the
 * same handler, so the player is driven from that one thread. The status, seek and offset fields
 * are written both by callers and by that thread, and setup failures reach the subclass's onError
 * as numeric codes.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import app.system.ResultEntity;

import player.Player2;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;

import com.jaldelio.playProxy.MediaPlayerPlus;
import com.jaldelio.playProxy.PlayerFactory;
import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.PlayerType;
import com.jaldelio.playProxy.model.ProxyType;

import config.AppConfig;
import config.DeviceUtils;

import time.Clock;

import java.text.DecimalFormat;
import java.util.Objects;

import app.dialog.AppPreferences;
import app.dialog.OfflineTaskManager;
import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 播放器基类,所有播放器操作在独立的播放线程中执行。
 */
public abstract class AbstractPlayer implements Player2, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = "AbsPlayer";
    /**
     * Guards the lazy creation of playerThread and playerHandler, and is the monitor getHandler
     * waits on until onLooperPrepared publishes the handler.
     */
    public static final Object threadLock = new Object();
    /**
     * Static, so every player instance queues its work on the same thread.
     */
    public static PlayerThread playerThread;
    public static volatile Handler playerHandler;
    public MediaPlayerPlus mediaPlayer = null;
    @Override
    public boolean isStop() {
        return !stopping;
    }
    public static boolean sourceResolved = true;
    /**
     * 播放状态
     */
    public PlayerStatus status = PlayerStatus.STOP;
    public Context context = null;
    public int playType = -1;

    public String url = null;
    public String videoId = null;
    /**
     * 是否正在缓冲标记
     */
    public boolean buffering = false;
    public boolean stopping = false;
    public volatile boolean prepared = false;
    public PlayStatusInfo playStatusInfo = new PlayStatusInfo();
    /**
     * 缓冲状态,0 表示正在缓冲,100 表示未缓冲
     */
    public int bufferPercent = -1;
    /**
     * Milliseconds. start and seek set it from seconds times 1000, HlsPlayer.getBuffering adds
     * elapsed time while playing, and onCompletion sets it near Integer.MAX_VALUE.
     */
    public volatile int seekPosition = 0;
    /**
     * Milliseconds of stalled playback that getPosition subtracts from seekPosition.
     */
    public volatile long playedOffset = 0;
    /**
     * -1 means not yet sampled; getBuffering compares each new position with this value.
     */
    public volatile long lastPosition = -1;
    public volatile long lastBufferTime = -1;
    public int errorCode;
    public int duration;
    private SurfaceView surfaceView = null;
    /**
     * Volatile because the probe thread in fetchConnectInfo writes it and getPlayStatus reads it
     * on another thread.
     */
    private volatile ResultEntity netResult = new ResultEntity();
    /**
     * Clock value taken at start; resetState sets it to 0, but seek restores it so the reported
     * play duration keeps counting.
     */
    private long startTime = 0;
    /**
     * Read right after setDataSource, so handlePrepared and onCompletion can ignore callbacks from
     * a player that has since been replaced.
     */
    private int audioSessionId = -1;
    public ProxyType proxyType = ProxyType.RAWithLow;
    /**
     * startSeconds and bundle are kept so that onCompletion and transBitrate can restart the same
     * stream.
     */
    private int startSeconds = -1;
    private Bundle bundle = null;
    /**
     * Double-checked lazy start of the shared thread. The wait runs in a loop because it can wake
     * before onLooperPrepared has set the handler, and any exception from wait is swallowed so the
     * loop simply tries again.
     */
    public static Handler getHandler() {
        if (playerHandler == null || playerThread == null) {
            synchronized (threadLock) {
                if (playerHandler == null || playerThread == null) {
                    playerThread = new PlayerThread();
                    playerThread.start();
                    while (playerHandler == null) {
                        try {
                            threadLock.wait();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return Objects.requireNonNull(playerHandler, "Player thread init error !!!");
    }
    /**
     * Runs the network probe on a separate plain thread, so the timing measurement does not hold
     * up the player thread.
     */
    private void runNetTask() {
        new Thread(() -> fetchConnectInfo()).start();
    }
    private void fetchConnectInfo() {
        String probeUrl = this.url;
        ResultEntity result = NetUtil.execute(probeUrl);
        // If start switched to another URL while the probe ran, the old result is dropped instead
        // of overwriting the current stream's timings.
        if (!Objects.equals(probeUrl, this.url)) {
            return;
        }
        this.netResult = result;
        PlayQualityReport.getInstance().setResultEntity(result);
    }
    private void handlePrepared(MediaPlayer mp) {
        // A player that was released and replaced can still deliver onPrepared; a different
        // session id marks it as stale.
        if (audioSessionId != mp.getAudioSessionId()) {
            Logger.i(TAG, "mp-->the audioSessionId is changed,  don't execute onPrepared() method.");
            return;
        }

        Logger.i(TAG, "mp-->OnPreparedListener.onPrepared() begin");
        if (surfaceView != null) {
            try {
                mp.setDisplay(surfaceView.getHolder());
            } catch (Exception e) {
                Logger.d("itvapp", "AbsPlayer-start-mp.setDisplay()-Error");
            }
        }

        // Zero means play from the beginning; join always passes 0, so it never seeks here.
        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
            Logger.d("itvapp", "AbsPlayer seekTo position=" + seekPosition);
        }

        try {
            Logger.i(TAG, "mp-->mp.start() begin");
            mp.start();
            Logger.i(TAG, "mp-->mp.start() end");
            this.status = PlayerStatus.PLAYING;
        } catch (Exception e1) {
            e1.printStackTrace();
            Logger.e(TAG, "mp-->" + e1.getMessage(), e1);
        }

        // Set even when start() throws. HlsPlayer.onError uses this flag to choose between ERROR
        // and NO_SIGNAL.
        prepared = true;
        Logger.i(TAG, "mp-->OnPreparedListener.onPrepared() end");
    }
    /**
     * Runs only on the player thread. Each step of the teardown below has its own try block, so a
     * failing stop or reset does not skip release.
     */
    private void prepareAndStart() {
        long start = System.currentTimeMillis();
        try {
            // 释放上一次的MediaPlayer资源
            if (mediaPlayer != null) {

                // 停止当前正在播放的,切换到下一个视频
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        Logger.i(TAG, "mp-->step1");
                    }
                } catch (Exception e) {
                    // 忽略
                }
                // 释放播放器资源
                try {
                    mediaPlayer.reset();
                } catch (Exception e) {
                    // 忽略
                }
                try {
                    Logger.i(TAG, "mp-->step2");
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Logger.i(TAG, "mp-->step3");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "mp-->start():" + e.getMessage(), e);
                }
            }
            // 初始化播放器
            if (mediaPlayer == null) {
                Logger.i(TAG, "mp-->create new MediaPlayerPlus");
                if (AppConfig.useExoPlayer) {
                    Logger.d(TAG, "create exo player");
                    mediaPlayer = PlayerFactory.createMediaPlayer(context, true, PlayerType.ExoPlayer);
                } else {
                    Logger.d(TAG, "create mp player");
                    mediaPlayer = PlayerFactory.createMediaPlayer(context, true, PlayerType.MediaPlayer);
                }
                // A configured value counts as KiB, so "512" gives 524288 bytes; with no value the
                // default is 1 MiB (1048576). Non-numeric text throws, and the outer catch reports
                // it as code 0.
                String startPlayBufferStr = ItvContext.getParm("cn.drarito.api.config.parm.STARTPLAYBUFFER");

                // 启动播放最小缓冲大小
                int startPlayBuffer = 1 * 1024 * 1024;
                if (!StringUtils.isEmpty(startPlayBufferStr)) {
                    startPlayBuffer = Integer.parseInt(startPlayBufferStr) * 1024;
                }
                // 定义HTTP播放最大缓冲区
                int maxBuffCount = 5;
                // 定义HTTP播放缓冲等待时常
                int maxBuffWaitms = 5 * 1000;
                // 定义HTTP播放缓冲溢出时常
                int maxBuffTimeoutms = 5 * 1000;
                int maxHdrBufferSize = ItvContext.getParmInt("cn.drarito.api.config.param.HEADER_SIZE", 0);
                // The arguments go in as wait ms, buffer count, timeout ms, buffer count again,
                // start buffer bytes and header size.
                mediaPlayer.setParams(maxBuffWaitms, maxBuffCount, maxBuffTimeoutms, maxBuffCount, startPlayBuffer,
                        maxHdrBufferSize);
                // HTTP播放设置用户鉴权参数
                mediaPlayer.setUserToken(ItvContext.getToken());

                // HTTP播放设置用户代理参数
                mediaPlayer.setUserAgent(VideoSdk.getUserAgent());

                // 定义组播溢出时常
                int maxUdpOvertimems = ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 5 * 1000);

                // 定义组播预警丢包率
                float maxUdpLostRate = ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", 100) / 100f;
                // 定义组播缓冲大小
                int udpRecvBufferSize = 1000 * 10;

                // 设置组播参数
                mediaPlayer.setUdpParams(maxUdpOvertimems, maxUdpLostRate, udpRecvBufferSize);
            }
            // 允许屏幕显示
            mediaPlayer.setScreenOnWhilePlaying(true);
            // 播放类型为影音或者音乐
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置播放完成的监听回调
            mediaPlayer.setOnCompletionListener(this);
            // 设置播放发生异常的监听回调
            mediaPlayer.setOnErrorListener(this);
            // 设置播放信息的监听回调
            mediaPlayer.setOnInfoListener(this);
            // Cleared before preparing, so an error that arrives before handlePrepared finishes is
            // treated as a failure to start.
            prepared = false;
            // 设置显示界面
            setDisplayWithRetry();

            // 装载完成监听方法
            mediaPlayer.setOnPreparedListener(mp -> handlePrepared(mp));
            // 设置URL
            Logger.i(TAG, "setDataSource()" + this.url);

            // These branches only log the chosen proxy type; it takes effect in setDataSource.
            if (proxyType == ProxyType.Bitrate0) {
                Logger.i(TAG, "skip to eco");
            } else if (proxyType == ProxyType.Bitrate1) {
                Logger.i(TAG, "skip to SD");
            } else if (proxyType == ProxyType.Bitrate2) {
                Logger.i(TAG, "skip to HD");
            }
            mediaPlayer.setDataSource(this.url, proxyType, false);
            runNetTask();
            Log.i(TAG, "mp-->setDataSource() end");
            // Taken after setDataSource; handlePrepared and onCompletion compare callbacks against
            // this value.
            audioSessionId = mediaPlayer.getAudioSessionId();
            Log.i(TAG, "mp-->prepareAsync() begin");
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "mp-->prepareAsync Exception=" + e.getMessage());
                // A synchronous prepareAsync failure is reported with extra 80000.
                onError(mediaPlayer, 0, 80000);
            }
            Log.i(TAG, "mp-->prepareAsync() end");
        } catch (CodeException codeException) {
            // Moves proxy codes into the six-digit range: 506 becomes 101506 and 2001 becomes
            // 102001, the same codes the message checks below produce.
            int playerCode = codeException.getCode();
            if (playerCode < 1000) {
                playerCode += 101000;
            } else if (playerCode >= 1000) {
                playerCode += 100000;
            }
            onError(mediaPlayer, 0, playerCode);
        } catch (Exception playerException) {
            Log.e(TAG, "playerException=" + playerException.getMessage());
            playerException.printStackTrace();
            String err = playerException.getMessage();
            if (!StringUtils.isEmpty(err)) {
                // Only these two messages are mapped to specific codes. Any other non-empty
                // message is reported with code 0.
                if (err.equalsIgnoreCase("multi failed or timeout")) {
                    onError(mediaPlayer, 0, 102001);
                } else if (err.equalsIgnoreCase("hls failed or timeout")) {
                    onError(mediaPlayer, 0, 101506);
                } else {
                    onError(mediaPlayer, 0, 0);
                }
            } else {
                onError(mediaPlayer, 0, 0);
            }
        }

        // Makes the task take at least 50 ms by sleeping 10 ms at a time, so the next task on the
        // player thread starts no sooner than that. An interrupt is logged and the loop keeps
        // waiting.
        while (System.currentTimeMillis() - start < 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "mp-->start() cost time " + (System.currentTimeMillis() - start));
    }

    /**
     * 停止播放
     */
    private void releasePlayer() {
        // stopping is true only for the length of the teardown; stop() also sets it before posting
        // this task.
        stopping = true;
        if (this.mediaPlayer != null) {
            try {
                if (this.mediaPlayer.isPlaying()) {
                    long stopTime = System.currentTimeMillis();
                    Log.i(TAG, "mp-->player.stop() begin");
                    mediaPlayer.stop();
                    Log.i(TAG, "mp-->player.stop() end");
                    Log.i(TAG, "mp-->player.stop() cost time " + (System.currentTimeMillis() - stopTime));
                } else {
                    Log.i(TAG, "mp-->player isn't playing.");
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            // 释放播放器资源
            try {
                Log.i(TAG, "mp-->player.release() begin");
                mediaPlayer.release();
                Log.i(TAG, "mp-->player.release() end");
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "mp-->stop(): player is null");
        }
        stopping = false;
    }
    /**
     * Any value that matches neither Bitrate1 nor Bitrate2 falls back to Bitrate0.
     */
    private ProxyType parseProxyType(int value) {
        if (value == ProxyType.Bitrate1.getValue()) {
            return ProxyType.Bitrate1;
        } else if (value == ProxyType.Bitrate2.getValue()) {
            return ProxyType.Bitrate2;
        } else {
            return ProxyType.Bitrate0;
        }
    }

    private void setDisplayWithRetry() {
        try {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        } catch (Exception e1) {
            Log.d("itvapp", "AbsPlayer-start-player.setDisplay()-Error");
            try {
                // 等待1秒后重试
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setDisplayWithRetry();
        }
    }
    /**
     * Returning null or an empty string makes start call onSourceError instead of preparing.
     */
    public abstract String buildPlayUrl(PlayUrl.UrlInfo url);
    @Override
    public abstract int getBuffering();
    @Override
    public abstract boolean onError(MediaPlayer mp, int what, int extra);
    @Override
    public abstract boolean onInfo(MediaPlayer mp, int what, int extra);
    @Override
    public boolean isOnBuffer() {
        return false;
    }
    @Override
    public void clearLostRate() {
    }

    @Override
    public String getAudioLanguageInfo() {
        return null;
    }
    @Override
    public void setAudioLanguage(String audioLanguage) {
    }
    @Override
    public void setVirtualChildType(int type) {
    }
    /**
     * Returns the cached value in seconds. The refresh is posted to the player thread only while
     * playing, so a call sees the value from an earlier refresh, which is 0 on the first call.
     */
    @Override
    public int getDuration() {
        if ((this.status == PlayerStatus.PLAYING || this.status == PlayerStatus.PAUSE) && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    duration = mediaPlayer.getDuration() / 1000;
                }
            });
        }
        return duration;
    }
    /**
     * Pads the absolute code to six digits that start with 5: -506 becomes 500506, while 101506
     * stays the same. The result is written back, and a code that is already six digits is left
     * unchanged by a second call. No error gives 599999.
     */
    @Override
    public int getErrorNum() {
        if (this.errorCode != 0) {
            int tempErrorCode = Math.abs(errorCode);
            // 按位数补齐为以 5 开头的六位错误码
            String tempPrefix = tempErrorCode > 0 && tempErrorCode < 10 ? "50000" : tempErrorCode >= 10 && tempErrorCode < 100 ? "5000" :
                    tempErrorCode >= 100 && tempErrorCode < 1000 ? "500" : tempErrorCode >= 1000 && tempErrorCode < 10000 ? "50" :
                    tempErrorCode >= 10000 && tempErrorCode < 100000 ? "5" : "";

            errorCode = Integer.parseInt(tempPrefix + tempErrorCode);
            Log.e(TAG, "mp--> getErrorNum : " + errorCode);
            return errorCode;
        } else {
            return 599999;
        }
    }
    /**
     * A negative download speed is reported as 0, otherwise it is multiplied by 8. The connect,
     * DNS and first-byte times come from the latest probe. Any exception leaves the fields as they
     * were, and the same object is returned each time.
     */
    @Override
    public PlayStatusInfo getPlayStatus() {
        try {
            if (mediaPlayer != null) {
                if (Clock.toLong() - startTime > 0) {
                    this.playStatusInfo.setPlayDuration(String.valueOf(Clock.toLong() - startTime));
                }
                int speed = mediaPlayer.getDownloadSpeedAvgLast8Seconds();
                if (speed < 0) {
                    speed = 0;
                } else {
                    speed = speed * 8;
                }
                this.playStatusInfo.setSpeed(speed);
                this.playStatusInfo.setCdn(mediaPlayer.getCdnName());
                this.playStatusInfo.setDownloadBytes(mediaPlayer.getDownloadedBytes());
                DecimalFormat format = new DecimalFormat( "0.00000" );
                this.playStatusInfo.setLostRateLastSec(format.format(mediaPlayer.getLostRateLastSecond()));
                this.playStatusInfo.setLostRateAvg(format.format(mediaPlayer.getLostRateAvg()));
                this.playStatusInfo.setLostRateMax(format.format(mediaPlayer.getLostRateMax()));
                this.playStatusInfo.setConnectTime(this.netResult.getConnectTime());
                this.playStatusInfo.setDnsTime(this.netResult.getDnsTime());
                this.playStatusInfo.setFirstByteTime(this.netResult.getFirstByteTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.playStatusInfo;
    }

    public MediaPlayer getPlayer() {
        return this.mediaPlayer;
    }

    /**
     * Whole seconds of (seekPosition - playedOffset), clamped at 0: 65000 - 5000 gives 60.
     */
    @Override
    public int getPosition() {
        long value = seekPosition - playedOffset;
        value = value < 0 ? 0 : value;
        return (int) (value / 1000);

    }

    @Override
    public PlayerStatus getStatus() {
        return status;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Restarts after a delay of startPlaySeconds seconds, always from offset 0, using the given
     * bundle with the stored context and play type.
     */
    @Override
    public void join(Bundle bundle, final int startPlaySeconds) {

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                start(AbstractPlayer.this.context, bundle, AbstractPlayer.this.playType, 0);
            }
        }, startPlaySeconds * 1000);
    }
    /**
     * bufferPercent 100 means not buffering. status, prepared and lastPosition are left untouched.
     */
    public void resetState() {
        this.bufferPercent = 100;
        this.seekPosition = 0;
        this.playedOffset = 0;
        this.lastBufferTime = -1;
        this.startTime = 0;
        this.errorCode = 0;
    }
    /**
     * The end marker gives getPosition a value near the end, but stop() zeroes it again when the
     * session matches. Play types 1 and 2 then restart the saved bundle at the saved startSeconds.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "onCompletion()");
        this.seekPosition = Integer.MAX_VALUE - 1000;
        if (audioSessionId == mp.getAudioSessionId()) {
            stop();
        }
        if (playType == 1 || playType == 2) {
            Log.e(TAG, "mp-->onCompletion and stop start");
            start(context, bundle, playType, startSeconds);
        }
    }
    /**
     * NO_SIGNAL is set after stop(), which sets STOP, so NO_SIGNAL is the final status.
     */
    public void onSourceError() {
        stop();
        status = PlayerStatus.NO_SIGNAL;
    }

    /**
     * The status becomes PAUSE on the player thread even if nothing was playing.
     */
    @Override
    public void pause() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                status = PlayerStatus.PAUSE;
            }
        });
    }
    @Override
    public void refreshParm() {

    }
    @Override
    public void release() {
        Log.e(TAG, "mp-->release()");
        this.stop();
    }

    /**
     * start() is called only when the player was paused, but the status becomes PLAYING either
     * way.
     */
    @Override
    public void resume() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && status == PlayerStatus.PAUSE) {
                    mediaPlayer.start();
                }
                status = PlayerStatus.PLAYING;
            }
        });
    }

    /**
     * Times from 0 to 9 s are raised to 10 s, so seek(3) seeks to 10000 ms; negative times pass
     * through and are not applied, because the task seeks only when seekPosition is above 0. The
     * offsets reset while startTime is kept, and the task also resumes a player that is not
     * playing.
     */
    @Override
    public void seek(int time) {
        Log.i(TAG, "AbsPlayer seek time=" + time);
        time = (time >= 0 && time < 10) ? 10 : time;

        long playStartTime = startTime;
        resetState();
        startTime = playStartTime;
        seekPosition = time * 1000;

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    if (seekPosition > 0) {
                        mediaPlayer.seekTo(seekPosition);
                    }
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    status = PlayerStatus.PLAYING;
                }

            }
        });
    }
    /**
     * Stores the surface for the next prepareAndStart and handlePrepared, and attaches it at once
     * if a player exists.
     */
    @Override
    public synchronized void setDisplay(Context context, Bundle bundle, SurfaceView displayView) {
        this.surfaceView = displayView;
        if (this.mediaPlayer != null) {

            if (displayView != null) {
                try {
                    this.mediaPlayer.setDisplay(surfaceView.getHolder());
                    Log.i("itvapp", "setDisplay() w=" + surfaceView.getWidth() + " h=" + surfaceView.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("itvapp", "setDisplay()  displayView==null");
            }
        } else {
            Log.i("itvapp", "setDisplay()  player==null");
        }
    }
    @Override
    public int getAvailable() {
        return -1;
    }
    /**
     * A bundle without "urlInfo" returns early, after only bufferPercent has been set. When
     * DeviceUtils.isMpt is true and the proxy value is below Bitrate0's, the "bitrate_sp"
     * preference chooses the proxy type. When "videoInfo" is present, the stream is also passed to
     * OfflineTaskManager.
     */
    @Override
    public void start(Context context, Bundle bundle, int playType, int startSeconds) {
        this.bufferPercent = 100;
        if (bundle == null || bundle.getSerializable("urlInfo") == null) {
            return;
        }
        this.bundle = bundle;
        this.startSeconds = startSeconds;
        this.context = context;
        this.playType = playType;
        if (DeviceUtils.isMpt(context)) {
            if (proxyType.getValue() < ProxyType.Bitrate0.getValue()) {
                int bitratePoint = AppPreferences.getInstance(this.context).getIntSP("bitrate_sp",
                        ProxyType.Bitrate0.getValue());
                proxyType = parseProxyType(bitratePoint);
            }
        }

        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) bundle.getSerializable("urlInfo");
        if (urlInfo != null) {
            this.url = buildPlayUrl(urlInfo);
            VedioDetailInfo dto = (VedioDetailInfo) bundle.getSerializable("videoInfo");
            if (dto != null) {
                this.videoId = dto.getId();
                if (this.context != null) {
                    OfflineTaskManager.getManager(this.context).addUrlInfo(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), dto,
                            urlInfo);
                }
            } else {
                this.videoId = null;
            }
        } else {
            url = null;
        }
        Logger.i(TAG, "Play  type : " + playType + " url : " + url);
        if (StringUtils.isEmpty(url)) {
            onSourceError();
            return;
        }
        // Both values are set before posting, so getPosition and getPlayStatus use them right
        // away.
        this.seekPosition = startSeconds * 1000;
        this.startTime = Clock.toLong();

        getHandler().post(() -> prepareAndStart());
    }
    /**
     * The state resets at once on the caller's thread; releasing the player waits in the handler
     * queue behind any earlier tasks.
     */
    @Override
    public void stop() {
        stopping = true;
        resetState();
        status = PlayerStatus.STOP;
        getHandler().post(() -> releasePlayer());
    }
    /**
     * Restarts the saved stream with the new proxy type from startPlaySeconds; null leaves
     * everything unchanged.
     */
    @Override
    public boolean transBitrate(ProxyType proxyType, int startPlaySeconds) {
        if (proxyType != null) {
            this.proxyType = proxyType;
            start(this.context, this.bundle, playType, startPlaySeconds);
            return true;
        }
        return false;
    }
    /**
     * onLooperPrepared runs on the new thread before it starts looping, so the handler exists
     * before any task can be posted to it.
     */
    public static class PlayerThread extends HandlerThread {

        public PlayerThread() {
            super("PlayerThread");
        }

        @Override
        public void onLooperPrepared() {
            synchronized (threadLock) {
                playerHandler = new Handler(getLooper());
                threadLock.notifyAll();
            }
        }
    }

}
