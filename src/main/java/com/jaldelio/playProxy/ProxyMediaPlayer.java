/*
 * Extends Android's MediaPlayer so playback goes through the M3u8Proxy singleton. setDataSource
 * asks the proxy for a play URL built from the proxy type, UDP flag and start offset, and the
 * native player opens that URL. Reported positions add the offset back, and for RAWithHigh and
 * RAWithLow a seek restarts the whole source at the new offset instead of seeking natively.
 * Error-level LogUtils messages with proxy tags become onError calls. A per-source timer turns
 * entries of PlayProxyConfig.errorCodeCounts into PROXY_INFO events. Configuration and queue state
 * live in the static PlayProxyConfig and are shared across instances.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.LogUtils;

import app.m3u8.M3u8Queue;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyMediaPlayer extends MediaPlayer {
    // region 变量
    public static final int PROXY_ERROR = 74438;// m3u8代理错误
    /**
     * These PROXY_ERROR_* codes travel as the extra of an onError whose what is PROXY_ERROR; this
     * class raises only the HTTP one itself, and UDP codes come from the log text.
     */
    public static final int PROXY_ERROR_STREAM = 7443819; // 流异常
    public static final int PROXY_ERROR_CONNECT = 7443810;// 连接异常
    public static final int PROXY_ERROR_READ = 7443811;// 读取异常
    public static final int PROXY_ERROR_HTTP = 7443800;// HTTP 请求错误
    public static final int PROXY_ERROR_UNKNOWN = 7443899;// 其他未知情况
    /**
     * Sent as what by the timer in setDataSource, with the current error count as extra.
     */
    public static final int PROXY_INFO = 74238;
    private String dataSourceUrl = "";
    private ProxyType proxyType;
    private boolean useUdp = false;
    /**
     * Set by the internal prepared hook and cleared by each setDataSource; both position getters
     * depend on it.
     */
    private boolean prepared = false;
    /**
     * Last count sent as PROXY_INFO, so an unchanged count is not re-sent; reset to 0 for each
     * source.
     */
    private int lastSyncValue = 0;
    /**
     * Start offset of the current source, in the same milliseconds as seekTo, added to native
     * positions.
     */
    private int seekOffset = 0;
    private Timer timer;
    public LogListener logListener;
    public OnErrorListener errorListener;
    public OnCompletionListener completionListener;
    public OnPreparedListener preparedListener;
    public OnInfoListener infoListener;
    public interface LogListener {
        void onLog(int level, String tag, String msg);
    }
    // endregion
    // region 构造函数

    public ProxyMediaPlayer(Context context,boolean useUdp) throws Exception {
        // Registered on the superclass directly because setOnPreparedListener is overridden to
        // store the caller's listener only; this hook therefore stays installed, sets prepared and
        // then forwards.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                notifyPrepared(mp);
            }
        });
        PlayProxyConfig.appContext = context;
        // 创建日志组件
        LogUtils.setOnLogListener(new LogUtils.LogListener() {
            @Override
            public void onLog(int level,String tag,String msg) {
                notifyLog(level,tag,msg);
                if (level == Log.ERROR){
                    if ("m3u8_err_http".equals(tag)) {
                        notifyError(ProxyMediaPlayer.this, PROXY_ERROR, PROXY_ERROR_HTTP);
                    } else if ("m3u8_err_udp".equals(tag)) {
                        // For UDP errors the message text itself is the code, parsed as base 10; a
                        // non-numeric message throws NumberFormatException inside the logging
                        // call.
                        notifyError(ProxyMediaPlayer.this, PROXY_ERROR, Integer.parseInt(msg, 10));
                    }
                }
            }

        });
        // 启动代理组件
        M3u8Proxy.getInstance().init(context, ArchType.automatic,useUdp);
    }
    // endregion
    // region 事件通知
    public void notifyLog(int level, String tag,String msg){
        if (this.logListener!=null){
            this.logListener.onLog(level,tag,msg);
        }
    }
    public void notifyError(MediaPlayer mp, int what, int extra){
        if (this.errorListener!=null){
            // As with MediaPlayer, a false return also reports completion; with no error listener
            // nothing is reported at all.
            if (!this.errorListener.onError(mp,what,extra)){
                notifyCompletion(mp);
            }
        }
    }
    public void notifyInfo(MediaPlayer mp,int what,int extra){
        if (this.infoListener!=null){
            this.infoListener.onInfo(mp,what,extra);
        }
    }
    public void notifyCompletion(MediaPlayer mp){
        if (this.completionListener!=null){
            this.completionListener.onCompletion(mp);
        }
    }
    public void notifyPrepared(MediaPlayer mp){
        if (this.preparedListener!=null){
            this.preparedListener.onPrepared(mp);
        }
    }
    // endregion
    // region 获取信息
    public String getCdnName(){
        // Returns the first host label, the text between http(s):// and the first following dot,
        // with scheme matching case-insensitive; any other input, including the initial empty URL,
        // yields an empty string.
        Pattern pattern = Pattern.compile("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(dataSourceUrl);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "";
    }
    public int getDownloadSpeedLastSecond(){
        return M3u8Proxy.getInstance().getDownloadSpeedLastSecond();
    }
    public int getDownloadSpeedLastTs(){
        return M3u8Proxy.getInstance().getDownloadSpeedLastTs();
    }
    public int getDownloadSpeedAvg(){
        return M3u8Proxy.getInstance().getDownloadSpeedAvg();
    }

    // endregion
    // region 重载MediaPlayer
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // Kept both natively and locally: native completions reach the listener directly, while
        // notifyCompletion uses the local copy after an unhandled proxy error.
        super.setOnCompletionListener(listener);
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        this.errorListener = listener;
    }
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Not passed to super, so the constructor's hook stays in place and forwards to this
        // listener through notifyPrepared.
        this.preparedListener = listener;
    }
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        super.setOnInfoListener(listener);
        this.infoListener = listener;
    }
    @Override
    public int getDuration(){
        // For RAWithHigh and RAWithLow the value comes from the shared M3u8Queue: its readIndex
        // while both paused and seeking, otherwise 0.
        if (proxyType == ProxyType.RAWithHigh || proxyType == ProxyType.RAWithLow){
            M3u8Queue m3u8Queue = PlayProxyConfig.m3u8Queue;
            if (m3u8Queue!=null && m3u8Queue.paused && m3u8Queue.seeking){
                return m3u8Queue.readIndex;
            }else{
                return 0;
            }
        }else{
            return super.getDuration();
        }

    }
    @Override
    public int getCurrentPosition(){
        // Before preparation the seek target is reported, so after seekTo(60000) the position
        // reads 60000 at once; once prepared, native 2000 ms gives 62000. While the shared queue
        // is seeking, its seekOffset replaces this one.
        if (!prepared){
            return seekOffset;
        }else{
            M3u8Queue m3u8Queue = PlayProxyConfig.m3u8Queue;
            if (m3u8Queue!=null && m3u8Queue.seeking){
                return super.getCurrentPosition() + PlayProxyConfig.m3u8Queue.seekOffset;
            }else{
                return super.getCurrentPosition() + seekOffset;
            }
        }
    }
    /*
    获取系统的播放位置，不加偏移
    */
    public int getCurrentPositionSystem(){
        if (!prepared){
            return 0;
        }else{
            return super.getCurrentPosition();
        }
    }
    @Override
    public void seekTo(int msec) {
        // 根据拉流策略处理流播放
        if (proxyType == ProxyType.RAWithHigh || proxyType == ProxyType.RAWithLow){
            // reset returns the player to Idle, which MediaPlayer requires before a new
            // setDataSource; the new source restarts the timer, clears prepared and carries msec
            // to the proxy. Failures are logged, not thrown, leaving the player reset.
            try {
                this.reset();
                this.seekOffset = msec;
                setDataSource(this.dataSourceUrl, this.proxyType,this.useUdp,msec);
                prepareAsync();
            } catch (Exception e) {
                LogUtils.error("mediaPlayer","mediaPlayer " + e.toString());
            }
        }else{
            super.seekTo(msec);
        }
    }
    @Override
    public void stop(){
        // The proxy stops before the native player, and the offset is cleared so positions restart
        // from zero.
        M3u8Proxy.getInstance().stopM3u8Proxy();
        this.seekOffset=0;
        super.stop();
    }
    @Override
    public void release(){
        M3u8Proxy.getInstance().stopM3u8Proxy();
        this.seekOffset=0;
        this.logListener=null;
        this.errorListener=null;
        this.completionListener = null;
        this.preparedListener=null;
        PlayProxyConfig.appContext=null;
        if (timer!=null){
            timer.cancel();
        }
        timer=null;
        super.release();
    }

    // endregion
    // region 配置API
    public void setParams(int connectTimeout,int maxRetries,int readTimeout,int retryLimit){
        // Static fields: the values apply to every player reading PlayProxyConfig, not only this
        // one.
        PlayProxyConfig.connectTimeoutMs = connectTimeout;
        PlayProxyConfig.maxRetries = maxRetries;
        PlayProxyConfig.readTimeoutMs = readTimeout;
        PlayProxyConfig.retryLimit = retryLimit;
    }
    public void setUdpParams(int socketTimeout,float udpLostRate,int udpStraightLost){
        PlayProxyConfig.socketTimeoutMs = socketTimeout;
        PlayProxyConfig.udpLostRate = udpLostRate;
        PlayProxyConfig.udpStraightLost = udpStraightLost;
    }
    public void setOnLogListener(LogListener logListener){
        this.logListener = logListener;
    }
    public void setUserAgent(String userAgent) {
        M3u8Proxy.getInstance().setUserAgent(userAgent);
    }
    public void setUserToken(String userToken) {
        M3u8Proxy.getInstance().setUserToken(userToken);
    }
    // endregion
    // region 数据源设置
    @Override
    public void setDataSource(String playUrl) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Defaults are Level2Low, no UDP and offset 0.
        this.setDataSource(playUrl, ProxyType.Level2Low,false,0);
    }
    public void setDataSource(String playUrl,ProxyType proxyType) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.setDataSource(playUrl, proxyType, false, 0);
    }

    public void setDataSource(String playUrl,ProxyType proxyType,boolean useUdp) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.setDataSource(playUrl, proxyType, useUdp, 0);
    }
    public void setDataSource(String playUrl,ProxyType proxyType,boolean useUdp,int seekOffset) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // 启动定时器
        if (timer!=null){
            timer.cancel();
        }
        // A daemon timer, first run after 1000 ms and then every 1000 ms; the earlier timer is
        // cancelled above, so one polls per player. The task runs on the timer thread, so the info
        // listener is called off the caller's thread.
        timer = new Timer(true);
        // 指定任务什么时候执行
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(PlayProxyConfig.errorCodeCounts!=null&&PlayProxyConfig.errorCodeCounts.size()>0){
                    // One entry, at index 0, is examined per tick. Example: entry 5000 -> 3 with
                    // lastSyncValue 0; once the unshifted position reaches 5000, PROXY_INFO with
                    // extra 3 is sent and the entry removed, and a following 9000 -> 3 entry is
                    // removed without an event.
                    int errorTime = PlayProxyConfig.errorCodeCounts.keyAt(0);
                    int errorCount = PlayProxyConfig.errorCodeCounts.valueAt(0);
                    if (getCurrentPositionSystem() >= errorTime){
                        if (lastSyncValue != errorCount){
                            notifyInfo(ProxyMediaPlayer.this, PROXY_INFO, errorCount);
                        }
                        lastSyncValue = errorCount;
                        PlayProxyConfig.errorCodeCounts.removeAt(0);
                    }
                }
            }
        },1000,1000);
        this.dataSourceUrl = playUrl;
        this.proxyType = proxyType;
        this.useUdp = useUdp;
        // Per-source state is reset before the proxy is asked for a URL.
        this.lastSyncValue = 0;
        this.prepared = false;
        this.seekOffset = seekOffset;

        // The offset goes into the proxy URL and is kept in the seekOffset field for position
        // reporting.
        String url = M3u8Proxy.getInstance().getPlayUrl(playUrl,proxyType,useUdp,seekOffset);
        super.setDataSource(url);
    }

    // endregion
}
