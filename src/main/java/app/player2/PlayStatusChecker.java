/*
 * Polls the bound player controller on an Android Handler at the SDK loop interval, turning raw
 * player state into controller callbacks and listener notifications. bindController cancels any
 * queued tick, resets the per-binding flags, and either starts the loop and the video-change
 * subscription or, for a null controller, unsubscribes. Each run tick first waits out a two-second
 * grace period after binding, then reports position and buffering, triggers next-item preload near
 * the end, fires completion once, maps player status to errors, and counts time spent in a
 * multicast error before switching to HLS. onVedioChange clears the preload and completion flags
 * so each new video can fire them again. All state lives in one singleton reached through the
 * static binder.
 */
package app.player2;

import android.os.Handler;
import android.util.Log;

import cn.drarito.mobile.tv.utils.StringUtils;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.VedioManager;

import time.Clock;

import player.PlayerManager;

import listener.ListenerManager;
import listener.VedioChangeListener;

public class PlayStatusChecker implements Runnable, VedioChangeListener {
    /**
     * Single shared checker; every binding swaps its controller instead of creating a new checker,
     * so the fields below are reset in bindController.
     */
    private static final PlayStatusChecker instance = new PlayStatusChecker();
    private PlayStatusChecker() {}
    /**
     * Posts this runnable; it is removed, nulled and recreated on each bind so the previous
     * binding's queued tick is dropped.
     */
    private Handler handler = new Handler();
    private PlayerBase controller = null;
    /**
     * Set once duration minus position is at most 10, so controller.onStart runs a single time per
     * video until onVedioChange or a new bind clears it.
     */
    private boolean nextPreloaded = false;
    /**
     * Guards controller.onComplete so completion is reported once per video; cleared by
     * bindController and onVedioChange.
     */
    private boolean completed = false;
    private int pendingIndex = -1;
    /**
     * Bind time, compared with Clock.toLong() in run to skip all but buffering updates for the
     * first 2000.
     */
    private long lastCheckTime;
    /**
     * Status seen on the previous tick; a STOP that follows PLAYING is treated as completion for
     * play type 0.
     */
    private PlayerStatus lastStatus = PlayerStatus.STOP;
    private long multicastElapsed = 0L;//多播异常状态的累计时长
    /**
     * Last buffering value sent to the quality reporter; -1 forces the next reading to be sent,
     * and the STOP case resets it so buffering after a restart is reported again.
     */
    private int lastBuffering = -1;

    /**
     * Rebinds the singleton: cancels the queued tick, resets the one-shot flags and the
     * grace-period start, then registers for video changes and posts the first tick, or
     * unregisters for a null controller. Passing null also ends polling, because run reposts
     * itself only while controller is non-null.
     */
    public static synchronized void bindController(PlayerBase controller) {
        if (instance != null) {
            if (instance.handler != null) {
                // Removing the callback before dropping the handler keeps the previous binding's
                // pending tick from running against the new controller.
                instance.handler.removeCallbacks(instance);
                instance.handler = null;
            }
        }
        instance.controller = controller;
        instance.nextPreloaded = false;
        instance.completed = false;
        instance.lastStatus = PlayerStatus.STOP;
        instance.lastCheckTime = Clock.toLong();
        if (controller != null) {
            // Registration lets onVedioChange rearm the preload and completion flags whenever the
            // video changes.
            VedioManager.getInstance().getListenerManager().addOnVedioChangeListener(instance);
            if (instance.handler == null) {
                instance.handler = new Handler();
                // The first tick waits one loop interval; later ticks are scheduled by the finally
                // block in run.
                instance.handler.postDelayed(instance, VideoSdk.getLoopRefershTime());
            }
        } else {
            VedioManager.getInstance().getListenerManager().removeOnVedioChangeListener(instance);
        }
    }
    /**
     * Rearms both one-shot flags so the next video can trigger preload and completion again.
     */
    @Override
    public void onVedioChange(VedioBaseInfo info) {
        nextPreloaded = false;
        completed = false;
    }

    /**
     * One polling tick. In the grace period it only forwards buffering changes; afterwards it
     * reads duration, position and available, fires preload and completion, reacts to
     * PlayerManager's status, and notifies listeners. Exceptions are logged in debug builds only,
     * and the finally block reposts the tick while a controller is bound, so a throwing tick does
     * not end the loop.
     */
    @Override
    public void run() {
        try {
            if (controller != null && controller.info != null) {
                //绑定后的前两秒只更新缓冲状态
                if (Clock.toLong() - lastCheckTime >= 2000L) {
                    ListenerManager listenerManager = VedioManager.getInstance().getListenerManager();
                    int duration = controller.getDuration();
                    int position = controller.getPosition();
                    int available = controller.getAvailable();

                    // A duration of 0 or Integer.MAX_VALUE, or a negative position, skips preload
                    // and completion entirely.
                    if (duration > 0 && position >= 0 && duration < Integer.MAX_VALUE) {

                        if (controller.info instanceof VedioDetailInfo
                                && controller.info.getType() != VedioType.VOD
                                && controller.info.getType() != VedioType.LINK_VOD) {

                            controller.info.getType();
                            VedioType childType = VedioType.LINK_VOD_CHILD;
                        }

                        // With duration 600 and position 592 the gap is 8, within 10, so onStart
                        // runs once and nextPreloaded blocks repeats.
                        if (duration - position <= 10 && !nextPreloaded) {
                            nextPreloaded = true;
                            controller.onStart();
                        }

                        // The completed flag also keeps the STOP case below from calling
                        // onComplete a second time for the same ending.
                        if (duration <= position && !completed) {
                            completed = true;
                            lastStatus = PlayerStatus.STOP;
                            android.util.Log.i("itvapp", "mp-->PlayerStatusCheck: player isCompleted");
                            controller.onComplete();
                        }
                    }

                    PlayerManager playerManager = PlayerManager.getInstance();
                    PlayerStatus status = playerManager.getStatus();
                    PlayStatusInfo playStatus = playerManager.getPlayStatus();
                    int errorNum = playerManager.getErrorNum();

                    if (status != null) {
                        switch (status) {
                            // STOP right after a PLAYING tick counts as completion only for play
                            // type 0 and only if end-of-media was not already detected.
                            case STOP:
                                lastBuffering = -1;
                                if (controller != null && controller.getPlayType() == 0) {
                                    if (lastStatus == PlayerStatus.PLAYING && !completed) {
                                        android.util.Log.i("itvapp", "mp-->PlayerStatusCheck: player's status is STOP.");
                                        controller.onComplete();
                                    }
                                }
                                break;
                            case PLAYING:
                                // Multicast error time accumulates only when error type is 1, the
                                // channel is HLS-multicast, the cache is online and MULTI_AUTO_HLS
                                // is 1.
                                if (playerManager.getPlayStatus().getErrorType() == 1
                                        && playerManager.getLiveChannelType() == LiveChannelType.TYPE_HLS_MULTI && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE
                                        && ItvContext.getParmInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1) {
                                    handleMulticastTimeout(playerManager, playStatus);
                                }
                                break;
                            // onError is called again on every tick while the status stays ERROR.
                            case ERROR:
                                // Error number 199999 is reported under code 651; every other
                                // number under 653.
                                if (errorNum == 199999) {
                                    controller.onError(new ItvException(651, errorNum));
                                } else {
                                    controller.onError(new ItvException(653, errorNum));
                                }
                                break;
                            case NO_SIGNAL:
                                // Numbers 102001 and 102101 take the HLS-switch timeout path only
                                // for an online HLS-multicast channel with MULTI_AUTO_HLS at 1 and
                                // the multicast player active; every other case reports code 651.
                                if (errorNum != 102001 && errorNum != 102101) {
                                    if (errorNum != 101506 && errorNum != 101004 && errorNum != 101508) {
                                        controller.onError(new ItvException(651, errorNum));
                                    } else {
                                        controller.onError(new ItvException(651, errorNum));
                                    }
                                } else if (playerManager.getLiveChannelType() == LiveChannelType.TYPE_HLS_MULTI
                                        && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE
                                        && ItvContext.getParmInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1 && playerManager.getPlayer() == playerManager.getMultiPlayer()) {
                                    handleMulticastTimeout(playerManager, playStatus);

                                } else {
                                    controller.onError(new ItvException(651, errorNum));
                                }
                                break;
                            default:
                                break;
                        }

                        // Recorded after the switch so the STOP case compares against the previous
                        // tick's status.
                        lastStatus = status;
                    }

                    int buffering = playerManager.getBuffering();
                    // The quality reporter hears only changes, while the listeners below receive
                    // buffering on every tick.
                    if (buffering != lastBuffering) {
                        lastBuffering = buffering;
                        if (controller != null) {
                            controller.getQuality().onBuffer(controller.context, buffering);
                        }
                    }

                    listenerManager.onBuffer(buffering);
                    listenerManager.onPosition(duration, position, available);
                } else {
                    // During the grace period only the buffering change is forwarded; listeners
                    // get no position or buffering updates.
                    int buffering = PlayerManager.getInstance().getBuffering();
                    if ( buffering != lastBuffering) {
                        lastBuffering = buffering;
                        if (controller != null) {
                            controller.getQuality().onBuffer(controller.context, buffering);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (DebugSwitch.isDebug()) {
                Log.e(LivePlayer.class.getSimpleName(), e.getMessage(), e);
            }
        }finally {
            if (controller != null) {
                handler.postDelayed(this, VideoSdk.getLoopRefershTime());
            }
        }
    }

    /**
     * Adds one loop interval to multicastElapsed per call; once it reaches MULTICAST_OVERTIME
     * (default 3000) while speed is 0, it switches to HLS and restarts the count. A positive speed
     * resets the count, and ticks that do not reach this method leave it unchanged. With an
     * interval of 1000, the third call at speed 0 reaches 3000 and switches.
     */
    private void handleMulticastTimeout(PlayerManager playerManager, PlayStatusInfo playStatus) {
        Log.i("itvapp", "multicast error,after " + ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3000) + "ms switch to hls");
        multicastElapsed = multicastElapsed + VideoSdk.getLoopRefershTime();
        if (multicastElapsed >= ItvContext.getParmInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3000)
                && playStatus.getSpeed() == 0) {
            if (StringUtils.isEmpty(playerManager.getUrlInfo().getUrl())) { //没有播放url时由点播控制器自行加载hls地址
                if (controller instanceof VodController){
                    ((VodController)controller).forceLoadHlsUrl();
                }
            }else {
                // With a URL present, PlayerManager switches from the multicast player to HLS
                // itself.
                playerManager.hlsAndMulSwitch2Hls();
            }
            // Reset so a later stall needs another full timeout before switching again.
            multicastElapsed = 0;
        } else if (playStatus.getSpeed() > 0) {
            multicastElapsed = 0;
        }
    }
}
