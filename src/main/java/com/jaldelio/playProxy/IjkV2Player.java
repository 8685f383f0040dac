/*
 * Adapts an IjkMediaPlayer to the MediaPlayerPlus contract. The constructor makes this object the
 * ijk player's prepared, info, error, completion and video-size listener. Ijk events are relayed
 * to the base class's perform methods with this wrapper as the source, while size changes are only
 * cached for the getters. setDataSourceInternal may demote the proxy type, asks the base class for
 * the URL to open, applies ijk options and only then hands the URL to ijk. Playback controls pass
 * straight through to the ijk player.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.LogUtils;

import java.io.IOException;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkV2Player extends MediaPlayerPlus implements IMediaPlayer.OnInfoListener,IMediaPlayer.OnPreparedListener,IMediaPlayer.OnErrorListener,IMediaPlayer.OnCompletionListener,IMediaPlayer.OnVideoSizeChangedListener {
    /**
     * Last size reported by onVideoSizeChanged; both stay 0 until the first report and are
     * returned as-is by the getters.
     */
    private int videoWidth=0;
    private int videoHeight=0;
    private IjkMediaPlayer player;
    public IjkV2Player(Context context) throws Exception{
        this(context, ArchType.automatic,false);
    }
    public IjkV2Player(Context context,boolean useUdp) throws Exception{
        this(context, ArchType.automatic,useUdp);
    }
    /**
     * Both shorter constructors land here with automatic arch selection; the base class is
     * initialised first, and all five listeners are attached before any data source can be set.
     */
    public IjkV2Player(Context context,ArchType archType,boolean useUdp) throws Exception{
        super(context,archType,useUdp);
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnVideoSizeChangedListener(this);
    }


    /**
     * Runs inside setDataSourceInternal just before setDataSource: enables MediaCodec decoding for
     * all videos in the player category and makes the format layer discard corrupt packets.
     */
    private void configureOptions(){
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        // 丢帧
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt");
    }
    @Override
    public void prepare() {

    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void setWakeMode(Context context, int mode) {

    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (player!=null)
            currentPosition=(int) player.getCurrentPosition()+positionOffset;
        return currentPosition;
    }
    @Override
    public int getCurrentPositionSystem() {
        int currentPosition = 0;
        if (player!=null)
            currentPosition=(int) player.getCurrentPosition();
        return currentPosition;
    }
    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (player!=null)
            playing=player.isPlaying();
        return playing;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (player!=null) {
            duration = (int) player.getDuration();
        }
        return duration;
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // The base class receives this wrapper, not the ijk instance, as the source; returning
        // false reports the event as not handled here.
        super.performInfo(this,what,extra);
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        super.performCompletion(this);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        super.performError(this,what,extra);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.performPrepared(this);
    }
    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen){
        // Only the pixel size is kept; the sample aspect ratio (sarNum/sarDen) is dropped.
        videoWidth = width;
        videoHeight = height;
        LogUtils.debug("m3u8",String.format(Locale.US,"onVideoSizeChanged: %d*%d",width,height));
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
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume ,rightVolume);
    }

    @Override
    public void playerReset() {
        LogUtils.debug("m3u8","ijkplayerv2 resetting");
        player.reset();
        LogUtils.debug("m3u8","ijkplayerv2 reset");
    }

    @Override
    public void playerRelease() {
        LogUtils.debug("m3u8","ijkplayerv2 releasing");
        player.release();
        super.releaseMediaPlayer();
        LogUtils.debug("m3u8","ijkplayerv2 released");
    }

    @Override
    public void playerStop() {
        LogUtils.debug("m3u8","ijkplayerv2 stopping");
        player.stop();
        LogUtils.debug("m3u8","ijkplayerv2 stopped");
    }
    @Override
    public void vFrameAtBuffering(int value) {
        LogUtils.debug("m3u8",String.format(Locale.US,"set ijkplayerv2 vframe-at-buffering:%d",value));
        // Ijk reads player options when it prepares, so this and seekAtStart belong before
        // prepareAsync.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"vframe-at-buffering", value);
    }
    @Override
    public void seekAtStart(long value) {
        LogUtils.debug("m3u8",String.format(Locale.US,"set ijkplayerv2 seek-at-start:%d",value));
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", value);
    }
    @Override
    public void setDataSourceInternal(String dataSourceUrl, ProxyType proxyType, boolean isClosed, boolean useUdp, int seekOffset, String sessionId) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, CodeException {
        if (dataSourceUrl.toLowerCase().startsWith("rtsp")||dataSourceUrl.toLowerCase().startsWith("rtp")||dataSourceUrl.toLowerCase().endsWith(".ts")){
            LogUtils.debug("m3u8",String.format(Locale.US,"proxyType %d -> %d",proxyType.getValue(),ProxyType.Unavailable.getValue()));
            proxyType = ProxyType.Unavailable;
        }
        // Static field, so the flag is shared with every other reader of PlayProxyConfig.
        PlayProxyConfig.isClosed = isClosed;
        LogUtils.debug("m3u8",String.format(Locale.US,"set ijkv2 data source, %s, %d, %b, %b, %d, %s",dataSourceUrl,proxyType.getValue(),isClosed,useUdp,seekOffset,sessionId));
        // Options are applied after the base class builds the play URL and before ijk receives it.
        String playUrl = this.initDataSource(dataSourceUrl,proxyType,isClosed,useUdp,seekOffset,sessionId);
        configureOptions();
        setDataSource(playUrl);
    }
    @Override
    public void setDataSource(String playUrl) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Marks the inherited dataSourceSet flag before passing the URL to ijk.
        dataSourceSet =true;
        player.setDataSource(playUrl);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

}
