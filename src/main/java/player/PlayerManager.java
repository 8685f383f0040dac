/*
 * Routes playback calls to one of three delegate players (HLS, multicast, DVB) held by a
 * process-wide singleton, and start chooses the active one from the URL info in its bundle.
 * createPlayer must run before getInstance, which otherwise throws. start, seek, resume and
 * hlsAndMulSwitch2Hls can replace the active player, and stop clears the URL info and play type
 * but keeps the player. A self-rescheduling handler, started in the constructor, samples the
 * active player's statistics and broadcasts them as an intent extra.
 */
package player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;

import com.jaldelio.playProxy.model.ProxyType;

import handler.SafeHandler;

import app.player2.LivePlayer;

import time.Clock;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.Objects;

public class PlayerManager implements Player2 {
    /**
     * Set only by createPlayer; later calls keep this first instance and ignore their arguments.
     */
    private static PlayerManager instance;
    /**
     * Set by start and reset to 0 by stop; seek, resume and hlsAndMulSwitch2Hls reuse it when they
     * restart playback.
     */
    private int playType;
    /**
     * Read only by seek, where it decides whether playType 2 restarts on a delayed URL.
     */
    private int virtualChildType;
    private OnlineStatusBean statusBean;
    private Player2 hlsPlayer = null;
    private Player2 multiPlayer = null;
    private Player2 dvbPlayer = null;
    /**
     * The active delegate, which is only ever the HLS player, the multicast player or null; null
     * until start picks one and again after release.
     */
    private Player2 player = null;
    /**
     * Changes only as a side effect of getBuffering, so isOnBuffer returns the result of the last
     * such call.
     */
    private boolean onBuffer = false;
    private PlayUrl.UrlInfo urlInfo = null;
    private SurfaceView surfaceView = null;
    /**
     * One intent reused for each broadcast; each tick replaces its onlineStatusBean extra.
     */
    private Intent statusIntent = new Intent("cn.drarito.intent.action.PLAYER.STATUS.REPORT");
    /**
     * Reset to 0 by stop and by several branches of start; otherwise only read back through the
     * getter.
     */
    private int playerStartSeconds = 0;
    /**
     * Guards hlsAndMulSwitch2Hls against repeating the switch until stop or setIsSwitching clears
     * it.
     */
    private boolean switching = false;
    // Broadcasts the current online status once a second.
    private SafeHandler handler = new SafeHandler(new Handler.Callback() {
        private String getMainDomainPrefix(String url) {
            if (!StringUtils.isEmpty(url)) {
                String withoutScheme = url.replace("http://", "");
                int ind = withoutScheme.indexOf(".");
                return withoutScheme.substring(0, ind < 0 ? withoutScheme.length() : ind);
            }
            return null;
        }

        @Override 
        public boolean handleMessage(Message msg) {
            // 10104 is the only message handled; any other message falls through and returns
            // false.
            if (msg.what == 10104) {
                PlayerStatus status = PlayerManager.this.getStatus();
                // A fresh bean each tick, so fields that only one delegate type fills in do not
                // carry over to the next report.
                PlayerManager.setStatusBean(PlayerManager.this, new OnlineStatusBean());
                Player2 player1 = PlayerManager.this.getPlayer();
                if (player1 != null) {
                    // The st code tells which delegate is active: 0 for HLS, 1 for multicast, 2
                    // for DVB; with no active player st stays unset.
                    if (player1 == PlayerManager.this.getHlsPlayer()) {
                        PlayerManager.getStatusBean(PlayerManager.this).setDomain(getMainDomainPrefix(PlayerManager.getInstance().getMainDomain()));
                        PlayerManager.getStatusBean(PlayerManager.this).setSt("0");
                        if (PlayerManager.this.getPlayStatus() != null) {
                            PlayerManager.getStatusBean(PlayerManager.this).setConnectTime(PlayerManager.this.getPlayStatus().getConnectTime());
                            PlayerManager.getStatusBean(PlayerManager.this).setFirstByteTime(PlayerManager.this.getPlayStatus().getFirstByteTime());
                            PlayerManager.getStatusBean(PlayerManager.this).setDnsTime(PlayerManager.this.getPlayStatus().getDnsTime());
                        }
                    } else if (player1 == PlayerManager.getInstance().getMultiPlayer()) {
                        PlayerManager.getStatusBean(PlayerManager.this).setSt("1");
                        if (PlayerManager.this.getPlayStatus() != null) {
                            PlayerManager.getStatusBean(PlayerManager.this).setLr(PlayerManager.this.getPlayStatus().getLostRateLastSec());
                            PlayerManager.getStatusBean(PlayerManager.this).setMaxlr(PlayerManager.this.getPlayStatus().getLostRateMax());
                            PlayerManager.getStatusBean(PlayerManager.this).setAvglr(PlayerManager.this.getPlayStatus().getLostRateAvg());
                            PlayerManager.getStatusBean(PlayerManager.this).setDmult(PlayerManager.this.getPlayStatus().getMulticastDelay());
                        }
                    } else if (player1 == PlayerManager.getInstance().getDvbPlayer()) {
                        PlayerManager.getStatusBean(PlayerManager.this).setSt("2");
                    }
                }
                if (PlayerManager.this.getPlayStatus() != null) {
                    // Bitrate is divided by 1000 and speeds and byte counts by 1024, with integer
                    // truncation; for example a speed of 3000 reports 2.
                    PlayerManager.getStatusBean(PlayerManager.this).setRate(PlayerManager.this.getPlayStatus().getBitrate() / 1000);
                    int ds = PlayerManager.this.getPlayStatus().getSpeed();
                    PlayerManager.getStatusBean(PlayerManager.this).setDs(PlayerManager.this.getPlayStatus() == null ? 0 : ds / 1024);
                    PlayerManager.getStatusBean(PlayerManager.this).setUs(PlayerManager.this.getPlayStatus().getStartUpSpeed() / 1024);
                    PlayerManager.getStatusBean(PlayerManager.this).setMaxSpeed(PlayerManager.this.getPlayStatus().getMaxSpeed() / 1024);
                    PlayerManager.getStatusBean(PlayerManager.this).setMinSpeed(PlayerManager.this.getPlayStatus().getMinSpeed() / 1024);
                    PlayerManager.getStatusBean(PlayerManager.this).setDownloadBytes(PlayerManager.this.getPlayStatus().getDownloadBytes() / 1024L);
                }
                // The status was read at the top of the tick, before the bean was built.
                PlayerManager.getStatusBean(PlayerManager.this).setPs(toStatusCode(status));
                PlayerManager.getStatusBean(PlayerManager.this).setPid(PlayQualityReport.getInstance().getPid());
                Bundle bundle = new Bundle();
                bundle.putSerializable("onlineStatusBean", PlayerManager.getStatusBean(PlayerManager.this));
                PlayerManager.getStatusIntent(PlayerManager.this).putExtra("onlineStatusBean", bundle);
                PlayerManager.getContext(PlayerManager.this).sendBroadcast(PlayerManager.getStatusIntent(PlayerManager.this));
                // Posting the same message again from inside the handler keeps the one-second loop
                // running; nothing in this class cancels it.
                PlayerManager.getHandler(PlayerManager.this).sendEmptyMessageDelayed(10104, 1000L);
            }
            // Returning false lets the handler's own handleMessage run as well, per the
            // Handler.Callback contract.
            return false;
        }

        // PAUSE maps to 1 and STOP to 2; PLAYING and any other status, including null, map to 0.
        private int toStatusCode(PlayerStatus status) {
            int psCode = 0;
            if (PlayerStatus.PLAYING != status) {
                if (PlayerStatus.PAUSE == status) {
                    psCode = 1;
                } else if (PlayerStatus.STOP == status) {
                    psCode = 2;
                }
            }
            return psCode;
        }
    });
    /**
     * Clock reading taken by pause; resume subtracts it from the current reading and divides by
     * 1000 to get whole seconds.
     */
    private long pauseTime = 0;
    private Context context;

    /**
     * Sending the first 10104 here starts the broadcast loop as soon as the singleton exists.
     */
    private PlayerManager(Context context) {
        this.context = context;
        this.handler.sendEmptyMessage(10104);
    }

    /**
     * These static accessors give the anonymous handler access to private fields through an
     * explicit manager argument.
     */
    public static OnlineStatusBean getStatusBean(PlayerManager manager) {
        return manager.statusBean;
    }

    public static OnlineStatusBean setStatusBean(PlayerManager manager, OnlineStatusBean bean) {
        manager.statusBean = bean;
        return bean;
    }

    public static Intent getStatusIntent(PlayerManager manager) {
        return manager.statusIntent;
    }

    public static Context getContext(PlayerManager manager) {
        return manager.context;
    }

    public static SafeHandler getHandler(PlayerManager manager) {
        return manager.handler;
    }

    public static PlayUrl.UrlInfo setUrlInfo(PlayerManager manager, PlayUrl.UrlInfo info) {
        manager.urlInfo = info;
        return info;
    }

    /**
     * Throws NullPointerException with this message if createPlayer has not run yet.
     */
    public static PlayerManager getInstance() {
        Objects.requireNonNull(instance, "PlayerManager Is Not Init !!!");
        return instance;
    }

    /**
     * Only the first call has any effect: it creates the singleton and asks the factory for each
     * delegate once; later contexts and factories are ignored.
     */
    public static void createPlayer(Context context, PlayerFactory factory) {
        if (instance == null) {
            instance = new PlayerManager(context);
            instance.hlsPlayer = factory.createHLSPlayer();
            instance.dvbPlayer = factory.createDvbPlayer();
            instance.multiPlayer = factory.createMultiPlayer();
        }
    }

    public Player2 getDvbPlayer() {
        return this.dvbPlayer;
    }

    public Player2 getHlsPlayer() {
        return this.hlsPlayer;
    }

    public Player2 getMultiPlayer() {
        return this.multiPlayer;
    }

    public Player2 getPlayer() {
        return this.player;
    }

    public PlayUrl.UrlInfo getUrlInfo() {
        return this.urlInfo;
    }

    /**
     * Lets callers set or clear the guard that hlsAndMulSwitch2Hls checks.
     */
    public void setIsSwitching(boolean value) {
        this.switching = value;
    }

    public int getPlayerStartSeconds() {
        return this.playerStartSeconds;
    }

    public void setPlayerStartSeconds(int playerStartSeconds) {
        this.playerStartSeconds = playerStartSeconds;
    }

    /**
     * Returns false when nothing is playing or multicast is active; otherwise forwards the call
     * and returns true whatever the delegate does.
     */
    @Override
    public boolean transBitrate(ProxyType proxyType, int startSeconds) {
        Player2 player1 = this.player;
        if (player1 == null || player1 == this.multiPlayer) {
            return false;
        }
        player1.transBitrate(proxyType, startSeconds);
        return true;
    }

    @Override
    public void setVirtualChildType(int value) {
        this.virtualChildType = value;
    }

    /**
     * Both domain getters return null when no URL info is held, for example after stop.
     */
    public String getMainDomain() {
        PlayUrl.UrlInfo urlInfo = this.urlInfo;
        if (urlInfo != null) {
            return urlInfo.getMainDomain();
        }
        return null;
    }

    public String getSecondDomain() {
        PlayUrl.UrlInfo urlInfo = this.urlInfo;
        if (urlInfo != null) {
            return urlInfo.getSecondDomain();
        }
        return null;
    }

    /**
     * Without an explicit channel type, derives one by adding TYPE_MULTI's value when an outside
     * URI is present and TYPE_HLS's value when a URL is present, then maps the sum with int2Type.
     * With no URL info it defaults to TYPE_HLS.
     */
    public LiveChannelType getLiveChannelType() {
        PlayUrl.UrlInfo urlInfo = this.urlInfo;
        if (urlInfo != null) {
            if (urlInfo.getChannelType() == null) {
                int type = 0;
                if (!StringUtils.isEmpty(this.urlInfo.getOutsiteURI())) {
                    type = 0 + LiveChannelType.TYPE_MULTI.getValue();
                }
                if (!StringUtils.isEmpty(this.urlInfo.getUrl())) {
                    type += LiveChannelType.TYPE_HLS.getValue();
                }
                return LiveChannelType.int2Type(type);
            }
            return this.urlInfo.getChannelType();
        }
        return LiveChannelType.TYPE_HLS;
    }

    /**
     * Forwards only while the multicast player is active; otherwise the call does nothing.
     */
    @Override
    public void clearLostRate() {
        Player2 player1 = this.player;
        if (player1 != null && player1 == this.multiPlayer) {
            player1.clearLostRate();
        }
    }

    /**
     * Like the getters below, forwards to the active player and falls back to a fixed value when
     * none is set: null, 0, -1 for getErrorNum, STOP for getStatus and false for isStop.
     */
    @Override
    public String getAudioLanguageInfo() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getAudioLanguageInfo();
        }
        return null;
    }

    @Override
    public int getAvailable() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getAvailable();
        }
        return 0;
    }

    /**
     * Returns 0 unless the delegate is PLAYING or PAUSE. In those states it also updates onBuffer:
     * true below 100 and false at 100 or above, so 85 sets it true.
     */
    @Override
    public int getBuffering() {
        Player2 player1 = this.player;
        if (player1 != null) {
            PlayerStatus status = player1.getStatus();
            if (status == null) {
                return 0;
            }
            switch (status) {
                case PLAYING:
                case PAUSE:
                    int available = this.player.getBuffering();
                    if (available >= 100) {
                        this.onBuffer = false;
                    } else {
                        this.onBuffer = true;
                    }
                    return available;
                default:
                    return 0;
            }
        }
        return 0;
    }

    @Override
    public int getDuration() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getDuration();
        }
        return 0;
    }

    @Override
    public int getErrorNum() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getErrorNum();
        }
        return -1;
    }

    @Override
    public PlayStatusInfo getPlayStatus() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getPlayStatus();
        }
        return null;
    }

    @Override
    public int getPosition() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getPosition();
        }
        return 0;
    }

    @Override
    public int getSliceTime() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getSliceTime();
        }
        return 0;
    }

    @Override
    public PlayerStatus getStatus() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getStatus();
        }
        return PlayerStatus.STOP;
    }

    @Override
    public String getUrl() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.getUrl();
        }
        return null;
    }

    /**
     * Reports the flag from the latest getBuffering call rather than querying the delegate.
     */
    @Override
    public boolean isOnBuffer() {
        return this.onBuffer;
    }

    @Override
    public boolean isStop() {
        Player2 player1 = this.player;
        if (player1 != null) {
            return player1.isStop();
        }
        return false;
    }

    @Override
    public void refreshParm() {
        Player2 player1 = this.player;
        if (player1 != null) {
            player1.refreshParm();
        }
    }

    /**
     * Clearing the active player makes later calls use their fallback values until start picks a
     * delegate again; the three delegates are kept.
     */
    @Override
    public void release() {
        if (this.player != null) {
            Log.i("playerapp", "PlayerManager:release()");
            this.player.release();
            this.player = null;
        }
    }

    /**
     * The urlInfo from the bundle is applied delaySeconds later (5 gives 5000 ms) on a Handler
     * bound to the calling thread's Looper. A null bundle leaves urlInfo unchanged. The delegate's
     * join is called immediately.
     */
    @Override
    public void join(final Bundle bundle, int delaySeconds) {
        // new Handler() binds to the calling thread's Looper, so join must run on a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bundle != null) {
                    PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) bundle.getSerializable("urlInfo");
                    PlayerManager.setUrlInfo(PlayerManager.this, urlInfo);
                }
            }
        }, delaySeconds * 1000);
        Player2 player1 = this.player;
        if (player1 != null) {
            player1.join(bundle, delaySeconds);
        }
    }

    /**
     * pauseTime is recorded only when a player is active; resume uses it to work out how far
     * behind live to restart.
     */
    @Override
    public void pause() {
        if (this.player != null) {
            this.pauseTime = Clock.toLong();
            this.player.pause();
        }
    }

    @Override
    public void resume() {
        Player2 player1 = this.player;
        if (player1 != null) {
            // A non-HLS player is stopped and replaced by HLS, which restarts from a delayed URL
            // offset by the paused time in whole seconds, so a 12.7 s pause gives 12. With no URL
            // info the method returns without resuming anything.
            if (player1 != this.hlsPlayer) {
                if (this.urlInfo == null) {
                    return;
                }
                player1.stop();
                this.player = this.hlsPlayer;
                PlayUrl.UrlInfo urlInfo = this.urlInfo;
                if (urlInfo != null) {
                    int seek = (int) ((Clock.toLong() - this.pauseTime) / 1000L);
                    String url = LivePlayer.delayUrl(urlInfo.getUrl(), seek);
                    Bundle data = new Bundle();
                    // setUrl changes the shared urlInfo object, so later calls see the delayed
                    // URL.
                    urlInfo.setUrl(url);
                    data.putSerializable("urlInfo", urlInfo);
                    this.player.start(this.context, data, this.playType, 0);
                    return;
                }
                return;
            }
            player1.resume();
        }
    }

    @Override
    public void seek(int seek) {
        // For playType 1, or playType 2 with virtualChildType 1, seeking restarts playback on a
        // delayed URL instead of forwarding the call. For example, playType 2 with
        // virtualChildType 0 just forwards seek.
        if (this.playType != 1 && (this.playType != 2 || this.virtualChildType != 1)) {
            Player2 player1 = this.player;
            if (player1 != null) {
                player1.seek(seek);
                return;
            }
            return;
        }
        PlayUrl.UrlInfo urlInfo = this.urlInfo;
        if (urlInfo == null) {
            return;
        }
        Player2 player1 = this.player;
        if (player1 == null) {
            return;
        }
        player1.stop();
        // Multicast is swapped for HLS; an active HLS player is restarted in place.
        if (this.player == this.multiPlayer) {
            this.player = this.hlsPlayer;
        }
        String url = LivePlayer.delayUrl(urlInfo.getUrl(), seek);
        Bundle data = new Bundle();
        urlInfo.setUrl(url);
        data.putSerializable("urlInfo", urlInfo);
        // Binds the surface saved by setDisplay, with a null bundle, before starting the restarted
        // player.
        this.player.setDisplay(this.context, null, this.surfaceView);
        this.player.start(this.context, data, this.playType, 0);
    }

    @Override
    public void setAudioLanguage(String info) {
        Player2 player1 = this.player;
        if (player1 != null) {
            player1.setAudioLanguage(info);
        }
    }

    @Override
    public void setDisplay(Context context, Bundle data, SurfaceView surfaceView) {
        // The surface is remembered for restarts in start and seek. With no active player it goes
        // to all three delegates, so whichever one start picks is already bound.
        this.surfaceView = surfaceView;
        Player2 currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.setDisplay(context, data, surfaceView);
            return;
        }
        Player2 hls = this.hlsPlayer;
        if (hls != null) {
            hls.setDisplay(context, data, surfaceView);
        }
        Player2 multi = this.multiPlayer;
        if (multi != null) {
            multi.setDisplay(context, data, surfaceView);
        }
        Player2 dvb = this.dvbPlayer;
        if (dvb != null) {
            dvb.setDisplay(context, data, surfaceView);
        }
    }

    @Override
    public void start(Context context, Bundle data, int type, int startSeconds) {
        // A null bundle keeps the URL info already held; if none is held, the call only records
        // the play type.
        if (data != null) {
            this.urlInfo = (PlayUrl.UrlInfo) data.get("urlInfo");
        }
        this.playType = type;
        PlayUrl.UrlInfo urlInfo = this.urlInfo;
        if (urlInfo == null) {
            return;
        }
        boolean hasOutsiteUri = false;
        if (!StringUtils.isEmpty(urlInfo.getOutsiteURI())) {
            hasOutsiteUri = true;
        }
        // A player that is PLAYING or PAUSE is stopped and detached; in any other state it is
        // replaced below without being stopped.
        if (this.player != null) {
            PlayerStatus status = getStatus();
            if (PlayerStatus.PLAYING == status || PlayerStatus.PAUSE == status) {
                this.player.stop();
                this.player.setDisplay(context, data, null);
                this.player = null;
            }
        }
        String url = this.urlInfo.getUrl();
        // HLS is picked for a URL with &delay=, for forceLoadHls or for TYPE_THIRD. With no
        // outside URI or no SDK multicast support, an empty URL picks multicast and any other URL
        // picks HLS. Otherwise multicast is picked unless it is absent, or DRM is needed and
        // unsupported.
        if (!StringUtils.isEmpty(url) && url.contains("&delay=")) {
            this.player = this.hlsPlayer;
            setPlayerStartSeconds(0);
        } else if (data != null && data.getBoolean("forceLoadHls")) {
            this.player = this.hlsPlayer;
        } else if (this.urlInfo.getChannelType() == LiveChannelType.TYPE_THIRD) {
            this.player = this.hlsPlayer;
        } else if (!hasOutsiteUri || !VideoSdk.isSupportMulticastPlayer()) {
            if (StringUtils.isEmpty(url)) {
                this.player = this.multiPlayer;
            } else {
                this.player = this.hlsPlayer;
            }
            setPlayerStartSeconds(0);
        } else {
            if (this.multiPlayer != null) {
                if (!this.urlInfo.isMultDrm() || VideoSdk.isSupportMulticastDrm()) {
                    this.player = this.multiPlayer;
                } else {
                    this.player = this.hlsPlayer;
                }
            } else {
                this.player = this.hlsPlayer;
            }
            // On the multicast-capable path, startSeconds is always passed as 0.
            startSeconds = 0;
        }
        // The surface saved by setDisplay is bound before start; if setDisplay was never called, a
        // null surface is passed.
        Player2 player1 = this.player;
        if (player1 != null) {
            player1.setDisplay(context, data, this.surfaceView);
            this.player.start(context, data, type, startSeconds);
        }
    }

    /**
     * Blocks the calling thread and polls isStop every 10 ms: up to about 2 s on the MP version,
     * otherwise up to 1 s, except in TBOX mode, where only the HLS player is waited for.
     */
    @Override
    public void stop() {
        Log.d("playerapp", "playmanager stop() begin");
        if (this.player != null) {
            long _waitStartTime;
            Log.d("playerapp", "playmanager stop() currentPlayer = " + this.player);
            getInstance().getPlayStatus().releaseSpeed();
            long startTime = System.currentTimeMillis();
            this.player.stop();
            if (VideoSdk.isMPVersion()) {
                _waitStartTime = 0;
                // _waitStartTime counts only completed sleeps, so it approximates the wait, and an
                // interrupted sleep adds nothing.
                while (!this.player.isStop() && System.currentTimeMillis() - startTime <= 2000) {
                    long _waitStartTime2 = _waitStartTime;
                    try {
                        Thread.sleep(10);
                        _waitStartTime = _waitStartTime2 + 10;
                        Log.d("playerapp", "_waitStartTime(ms)=" + _waitStartTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        _waitStartTime = _waitStartTime2;
                    }
                }
                if (!this.player.isStop()) {
                    Log.d("playerapp", "mp stop() Block Fail, _waitStartTime(ms)=" + _waitStartTime);
                } else {
                    Log.d("playerapp", "mp stop() Block Success, _waitStartTime(ms)=" + _waitStartTime);
                }
            } else if (!"TBOX".equalsIgnoreCase(VideoSdk.getMode()) || this.player == this.hlsPlayer) {
                _waitStartTime = 0;
                while (!this.player.isStop() && System.currentTimeMillis() - startTime < 1000) {
                    try {
                        Thread.sleep(10);
                        _waitStartTime += 10;
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                Log.d("playerapp", "Block Time (ms)=" + _waitStartTime);
            }
            // The surface is detached whether or not the player reported stopped in time.
            this.player.setDisplay(this.context, null, null);
        }
        // State is reset even with no active player, so the next start needs a bundle with URL
        // info; the active player itself is kept, so getters keep forwarding to it.
        this.playType = 0;
        this.urlInfo = null;
        setPlayerStartSeconds(0);
        this.switching = false;
        Log.d("playerapp", "playmanager stop() end");
    }

    public void hlsAndMulSwitch2Hls() {
        // Runs only for TYPE_HLS_MULTI channels, and only once until the switching flag is
        // cleared. It dereferences urlInfo and the active player, so both must be set.
        if (this.switching || this.urlInfo.getChannelType() != LiveChannelType.TYPE_HLS_MULTI) {
            return;
        }
        Log.i("playerapp", "multicast Switch2Hls start");
        this.switching = true;
        Bundle data = new Bundle();
        data.putSerializable("urlInfo", this.urlInfo);
        int currentPlayType = this.playType;
        this.player.stop();
        this.player = this.hlsPlayer;
        // Keeps the current playType; startSeconds is 0.
        this.player.start(this.context, data, currentPlayType, 0);
    }
}
