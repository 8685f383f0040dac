/*
 * Adapts an ExoPlayer instance to the MediaPlayerPlus interface so callers can drive it like an
 * Android MediaPlayer. The constructor builds the player and registers this object as its
 * listener. setDataSourceInternal resolves the URL through initDataSource, and prepareAsync then
 * picks an HLS or extractor source and prepares it. Player callbacks are turned into info,
 * completion, error and prepared events on the inherited listeners. For udp or multicast sources a
 * daemon timer runs while playing, and stop, reset and release all cancel it before touching the
 * player.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ExoMediaPlayer extends MediaPlayerPlus implements
        Player.EventListener,
        VideoRendererEventListener {

    /**
     * Kept for building data sources and user agents in prepareAsync, which runs after the
     * constructor returns.
     */
    private Context context;
    private SimpleExoPlayer exoPlayer;

    private MediaSource mediaSource;
    /**
     * Held as a field so prepareAsync can set its buffer thresholds just before each prepare.
     */
    private LoadControl loadControl;

    /**
     * Both sizes stay 0 until onVideoSizeChanged reports the first decoded size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean looping = false;
    private String dataUrl = "";
    /**
     * Counts transitions into STATE_READY since the last data source or seek; both of those reset
     * it to 0.
     */
    private int readyCount = 0;

    private Timer progressTimer = null;
    private TimerTask progressTask = null;
    /**
     * True whenever no timer tick is in progress; stopTimer polls it to wait out a running tick.
     */
    private boolean tickDone = true;
    private long bufferBytes = 1048576L;

    public ExoMediaPlayer(Context context) throws Exception {
        this(context, ArchType.automatic, false);
    }

    public ExoMediaPlayer(Context context, boolean closed) throws Exception {
        this(context, ArchType.automatic, closed);
    }

    /**
     * Wires an adaptive track selector to a bandwidth meter and registers this object both for
     * player state events and for video debug events such as size changes, so callbacks start
     * flowing as soon as a source is prepared.
     */
    public ExoMediaPlayer(Context context, ArchType archType, boolean closed) throws Exception {
        super(context, archType, closed);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        loadControl = new DefaultLoadControl();

        exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
        exoPlayer.addListener(this);
        exoPlayer.addVideoDebugListener(this);

        this.context = context;
    }

    /**
     * Timer start delay and repeat interval, in milliseconds.
     */
    private long initialDelay = 1000;
    private long period = 1000;
    private void prepareSource(MediaSource mediaSource) {
        exoPlayer.prepare(mediaSource);
        // isUdpLive is set by prepareAsync just before this call, so only udp or multicast sources
        // get the timer.
        if (isUdpLive) {
            startTimer();
        }
    }

    /**
     * Stops any earlier timer first, so at most one ticking task exists per player. The Timer is a
     * daemon, so it never keeps the process alive.
     */
    private void startTimer() {
        stopTimer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // stopTimer waits while a tick is marked as running
                tickDone = false;
                tickDone = true;
            }
        };
        progressTimer = new Timer(true);
        progressTimer.schedule(progressTask, initialDelay, period);
    }

    /**
     * Cancels the task and timer, then waits at most 20 polls of 10 ms, i.e. about 200 ms, for a
     * tick already running to clear tickDone; after that it returns regardless.
     */
    private void stopTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }

        LogUtils.debug("m3u8", "stop exo timer start");
        int waitCount = 0;
        while (!tickDone && waitCount < 20) {
            waitCount++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtils.debug("m3u8", "stop exo timer end");
    }

    @Override
    public int getCurrentPosition() {
        if (exoPlayer != null) {
            // Adds the inherited positionOffset to the player's own position;
            // getCurrentPositionSystem below returns the raw value without it.
            return (int) exoPlayer.getCurrentPosition() + positionOffset;
        }
        return 0;
    }

    @Override
    public int getCurrentPositionSystem() {
        if (exoPlayer != null) {
            return (int) exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (exoPlayer != null) {
            long duration = exoPlayer.getDuration();
            // An unknown duration, as on a live stream, is reported as -1, while a missing player
            // yields 0.
            if (duration == C.TIME_UNSET) {
                return -1;
            }
            return (int) duration;
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public void setDataSourceInternal(String dataUrl, ProxyType proxyType, boolean closed, boolean jsUrl, int bufferSize, String cacheRoot) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        // RTSP/RTP streams are played without the proxy
        if (dataUrl.toLowerCase().startsWith("rtsp") || dataUrl.toLowerCase().startsWith("rtp")) {
            LogUtils.debug("m3u8", String.format(Locale.US, "proxyType %d -> %d", proxyType.getValue(), ProxyType.Unavailable.getValue()));
            proxyType = ProxyType.Unavailable;
        }
        PlayProxyConfig.isClosed = closed;
        // The stored URL is whatever initDataSource returns, possibly a proxy address, and
        // prepareAsync plays that rather than the caller's URL.
        this.dataUrl = initDataSource(dataUrl, proxyType, closed, jsUrl, bufferSize, cacheRoot);
        dataSourceSet = true;
        // Clears the static timestamp history so values from the previous stream do not carry
        // over; seekTo does the same.
        TimestampAdjuster.adjustTsTimestampPrevResult = Long.MIN_VALUE;
        TimestampAdjuster.adjustTsTimestampPrevPts = Long.MIN_VALUE;
        readyCount = 0;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer != null) {
            // Reports the play-when-ready flag, so it is true while buffering after start() too,
            // not only while frames are rendering.
            return exoPlayer.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (error.getCause() != null) {
            LogUtils.error("m3u8", "onPlayerError: " + error.getCause().getMessage());
        }
        // Any playback error is passed on as this fixed code with extra 0; the cause's message is
        // only logged.
        performError(this, 64438, 0);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String stateStr = "";
        switch (playbackState) {
            case Player.STATE_IDLE:
                stateStr = "STATE_IDLE";
                break;
            case Player.STATE_BUFFERING:
                // 701 and 702 are MediaPlayer's MEDIA_INFO_BUFFERING_START and
                // MEDIA_INFO_BUFFERING_END, so listeners see the same codes a MediaPlayer sends.
                performInfo(this, 701, 0);
                stateStr = "STATE_BUFFERING";
                break;
            case Player.STATE_READY:
                performInfo(this, 702, 0);
                ++readyCount;
                stateStr = "STATE_READY";
                break;
            case Player.STATE_ENDED:
                if (looping) {
                    // With looping on, the end of media seeks to 0 and play-when-ready is left as
                    // it was, so no completion event is sent.
                    seekTo(0);
                } else {
                    performCompletion(this);
                }
                stateStr = "STATE_ENDED";
                break;
            default:
                stateStr = "STATE_UNKNOWN";
                break;
        }
        LogUtils.debug("m3u8", "onPlayerStateChanged: " + stateStr);
        // The first state change of any kind, even STATE_IDLE, marks the player prepared;
        // onVideoSizeChanged does the same, so whichever callback comes first fires it.
        if (!isPrepared) {
            performPrepared(this);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.videoWidth = width;
        this.videoHeight = height;
        LogUtils.debug("m3u8", String.format(Locale.US, "onVideoSizeChanged: %d*%d", width, height));
        if (!isPrepared) {
            performPrepared(this);
        }
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void playerRelease() {
        LogUtils.debug("m3u8", "exoplayer releasing");
        // The timer is stopped before the player is released, so no tick overlaps the release.
        stopTimer();
        exoPlayer.release();
        super.releaseMediaPlayer();
        LogUtils.debug("m3u8", "exoplayer released");
    }

    @Override
    public void playerReset() {
        LogUtils.debug("m3u8", "exoplayer resetting");
        stopTimer();
        exoPlayer.stop();
        LogUtils.debug("m3u8", "exoplayer reset");
    }

    @Override
    public void playerStop() {
        LogUtils.debug("m3u8", "exoplayer stopping");
        stopTimer();
        exoPlayer.stop();
        LogUtils.debug("m3u8", "exoplayer stopped");
    }

    @Override
    public void prepare() {

    }

    @Override
    public void prepareAsync() {
        // The stream type is decided from the inherited dataSourceUrl, while the URI played is
        // this.dataUrl from setDataSourceInternal.
        if (CommonUtils.getFileExtension(dataSourceUrl).equalsIgnoreCase(".m3u8")) {
            isUdpLive = false;
            // A negative value means unset: PlayerFactory writes -1, so HLS gets 700 ms to start
            // and 2000 ms after a rebuffer. The defaults are written back to the shared config and
            // persist until the factory resets them.
            if (PlayProxyConfig.exoBufferForPlaybackMs < 0) {
                PlayProxyConfig.exoBufferForPlaybackMs = 700;
            }
            if (PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs < 0) {
                PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs = 2000;
            }
            loadControl.setBufferParams(PlayProxyConfig.exoBufferForPlaybackMs, PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs);

            DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                    Util.getUserAgent(context, "itv_player"), defaultBandwidthMeter);
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                    defaultBandwidthMeter, dataSourceFactory);

            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(mediaDataSourceFactory);
            mediaSource = factory.createMediaSource(Uri.parse(dataUrl), null, null);
        } else {
            // Only udp or multi prefixes turn the timer on; other non-HLS URLs keep isUdpLive
            // unchanged.
            if (dataSourceUrl.toLowerCase().startsWith("multi") || dataSourceUrl.toLowerCase().startsWith("udp")) {
                isUdpLive = true;
            }
            if (PlayProxyConfig.exoBufferForPlaybackMs < 0) {
                PlayProxyConfig.exoBufferForPlaybackMs = 700;
            }
            if (PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs < 0) {
                // Non-HLS sources default to a shorter 1000 ms rebuffer threshold than the 2000 ms
                // used for HLS.
                PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs = 1000;
            }
            loadControl.setBufferParams(PlayProxyConfig.exoBufferForPlaybackMs, PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs);

            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                    Util.getUserAgent(context, "itv_player"));
            new DefaultExtractorsFactory();

            ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(dataSourceFactory);
            mediaSource = factory.createMediaSource(Uri.parse(dataUrl), null, null);
        }
        prepareSource(mediaSource);
    }

    @Override
    public void seekAtStart(long timeUs) {
        LogUtils.debug("m3u8", "exoplayer does not support seekAtStart");
    }

    @Override
    public void seekTo(int timeMs) {
        exoPlayer.seekTo(timeMs);
        TimestampAdjuster.adjustTsTimestampPrevResult = Long.MIN_VALUE;
        TimestampAdjuster.adjustTsTimestampPrevPts = Long.MIN_VALUE;
        readyCount = 0;
    }

    @Override
    public void setAudioStreamType(int type) {

    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        exoPlayer.setVideoSurfaceHolder(sh);
        // Attaching a surface also clears play-when-ready, so playback waits for an explicit
        // start().
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public void setWakeMode(Context context, int mode) {

    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void setVideoScalingMode(int mode) {

    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer has a single gain, so the two channels are averaged: left 0.2 and right 0.8
        // give 0.5.
        exoPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void vFrameAtBuffering(int dropFrames) {
        LogUtils.debug("m3u8", "exoplayer does not support vFrameAtBuffering");
    }
}
