/*
 * Drives on-demand and catch-up playback. play stores the context, extras and open type, then
 * startPlay builds a PlayUrl, picks its play kind, may refresh the net-area type first, and
 * requests the URL asynchronously. UrlCallback either hands the result to startWithUrl, which
 * starts the Player2 and the quality report and binds this controller to PlayStatusChecker, or
 * routes the failure to onError. onComplete moves to the next sibling through findNextInfo or
 * finishes and releases. Both release paths may add a view-history record and stop the quality
 * report, then call resetState, after which isRelease returns true until the next play.
 */
package app.player2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.callback.IOrderCallback;

import com.jaldelio.playProxy.model.ProxyType;

import config.Settings;
import player.Player2;
import time.Clock;

import java.util.List;

/**
 * 点播/回看播放控制, 自带url请求, 支持剧集跳转.
 */
public class VodController extends PlayerBase {

    /**上一次获取到的播放位置**/
    private volatile int lastPosition = -1;
    /**是否正在切集**/
    private boolean switchingEpisode = false;
    /**打开播放器的入口**/
    public PlayQualityReport.OpenType openType = null;
    /**开始播放的时间**/
    public long startTimeMillis = 0L;
    /**是否暂停**/
    private boolean paused = false;

    /**
     * The start time is set here and again by each startPlay; release compares it with
     * Clock.toLong() to decide whether a preview ran longer than 10000 ms.
     */
    public VodController() {
        startTimeMillis = Clock.toLong();
    }

    /**
     * Captures the item, seek position and HLS flag at request time, so the asynchronous result
     * starts playback with the same arguments that were requested.
     */
    public class UrlCallback implements PlayUrl.PlayCallback {
        private VedioBaseInfo info;
        private int position;
        private boolean forceLoadHls;

        public UrlCallback(VedioBaseInfo info, int position, boolean forceLoadHls) {
            this.info = info;
            this.position = position;
            this.forceLoadHls = forceLoadHls;
        }

        @Override
        public void playUrlFailure(ItvException e) {
            // A callback without media info drops the failure silently; otherwise onError releases
            // the player and notifies listeners.
            if (info == null) {
                return;
            }
            onError(e);
        }

        @Override
        public void playUrlSuccess(PlayUrl.UrlInfo urlInfo) {
            // Clearing the flag here means that once the new episode's URL arrives, release saves
            // lastPosition instead of forcing position 1.
            switchingEpisode = false;
            // The channel type comes from the item itself, or, for a schedule item without one,
            // from its parent; otherwise urlInfo keeps its own.
            if (info.getLiveChannelType() != null) {
                urlInfo.setChannelType(info.getLiveChannelType());
            } else if (info instanceof VedioScheduleInfo && info.getParent() != null) {
                urlInfo.setChannelType(info.getParent().getLiveChannelType());
            }
            getListenerManager().onUrlRequstComplete(info, urlInfo);
            startWithUrl(urlInfo, position, forceLoadHls);
        }
    }

    /**
     * Context and extras are stored before playFrom because startPlay reads
     * extras.getBoolean("isTrailer") and passes context to the request, so extras must not be null
     * here.
     */
    @Override
    public final void play(Context context, Bundle extras, VedioBaseInfo info, int position, PlayQualityReport.OpenType open) {
        this.context = context;
        this.extras = extras;
        this.openType = open;
        playFrom(info, position);
    }

    @Override
    public int getPlayType() {
        // This value is passed to Player2.start as the play type in startWithUrl.
        return 0;
    }

    /**
     * Clears context and extras, which makes isRelease true, but keeps info, so getPlayInfo still
     * returns the last item after a release.
     */
    private void resetState() {
        PlayStatusChecker.bindController(null);
        openType = null;
        lastPosition = -1;
        switchingEpisode = false;
        context = null;
        extras = null;
        startTimeMillis = 0L;
    }

    @Override
    public void release(boolean userExit) {
        // Error code 0 never matches the two codes that block the history record or the special
        // preview rule for stopping the quality report.
        release(0, userExit);
    }

    /**
     * 开始播放。
     * @param info 要播放的媒资信息
     * @param position 播放位置，值小于等于0表示从头开始播放
     * @param forceLoadHls 是否强制使用hls播放
     */
    private void startPlay(VedioBaseInfo info, int position, boolean forceLoadHls) {
        // The field is set first because startWithUrl, release and the duration getters all read
        // this.info rather than the argument.
        this.info = info;
        getListenerManager().onBuffer(0);
        startTimeMillis = Clock.toLong();
        final PlayUrl playUrl;
        // Play kind examples: a schedule item under a VIRTUAL_LIVE parent gets kind 0, other
        // schedule items PLAYBACK; a VOD, LINK_VOD or LINK_VOD_CHILD item resumed at 1200 gets
        // DEFAULT, another type at 1200 gets TIMESHIFT, and any detail item at position 0 or -1
        // gets DEFAULT.
        if (info instanceof VedioScheduleInfo) {
            playUrl = new PlayUrl((VedioScheduleInfo)this.info, extras.getBoolean("isTrailer"));
            if (((VedioScheduleInfo) info).getParent() != null
                    && ((VedioScheduleInfo) info).getParent().getType() == VedioType.VIRTUAL_LIVE) {
                playUrl.setPk(0);
            } else {
                playUrl.setPk(PlayUrl.PlayKindType.PLAYBACK.value);
            }
        } else {
            // Any item that is not a schedule is cast to VedioDetailInfo.
            playUrl = new PlayUrl((VedioDetailInfo)this.info, extras.getBoolean("isTrailer"));
            if (position > 0) { //续播带秒
                if (VedioType.VOD.equals(info.getType()) || VedioType.LINK_VOD.equals(info.getType()) || VedioType.LINK_VOD_CHILD.equals(info.getType())) {
                    playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
                } else {
                    playUrl.setPk(PlayUrl.PlayKindType.TIMESHIFT.value);
                }
            } else {
                playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
            }
        }
        // The order callback is attached before either request path, so it is in place whether or
        // not the net-area call runs first.
        attachOrderCallback(playUrl);
        // When a net-area refresh is needed, the URL request waits for it; on failure a broadcast
        // goes out, onError fires with ItvException(651, 200888), and no URL is requested.
        if(NetAreaRetrofitRequest.needRequest()){
            new NetAreaRetrofitRequest().request(new IRequest.AbsCallback() {
                @Override
                public void failure(IRequest api, Throwable e) {
                    super.failure(api, e);
                    // If the controller was released while the request ran, resetState has nulled
                    // context, so the result is only logged.
                    if (context != null) {
                        context.sendBroadcast(new Intent("cn.drarito.action.NetArea.FAILURE"));
                        onError(new ItvException(651, 200888));
                    } else {
                        Logger.d("itvapp.VodController", "NetAreaRetrofitRequest failure,ctx = null");
                    }
                }

                @Override
                public void success(IRequest api) {
                    super.success(api);
                    // The net area type is stored, and the PlayUrl cache is
                    // cleared before the URL is fetched again.
                    VideoSdk.netAreaType = ((NetAreaRetrofitRequest) api).getNetAreaType();
                    PlayUrl.forceClear();
                    if (context != null) {
                        context.sendBroadcast(new Intent("cn.drarito.action.NetArea.SUCCESS"));
                        playUrl.request(context, new UrlCallback(info, position, forceLoadHls), forceLoadHls);
                    } else {
                        Logger.d("itvapp.VodController", "NetAreaRetrofitRequest success,playUrl request ctx = null");
                    }
                }
            });
        }else {
            playUrl.request(context, new UrlCallback(info, position, forceLoadHls), forceLoadHls);
        }
    }

    /**
     * 释放播放器并向应用层反馈异常
     */
    @Override
    public void onError(ItvException e) {
        // Release runs first with the exception's display code, so history and quality rules see
        // that code before listeners receive the error.
        release(e.getDisplayCode(), false);
        getListenerManager().onBuffer(100);
        getListenerManager().onError(e);
    }

    /**
     * 如果extras中包含订购回调,则设置给playUrl
     * @param playUrl
     * */
    public void attachOrderCallback(PlayUrl playUrl) {
        if (extras == null) {
            return;
        }
        // The object stored under this key must implement IOrderCallback, otherwise the cast
        // throws ClassCastException.
        IOrderCallback orderCallback = (IOrderCallback) extras.getSerializable("PLAY_ORDER_CALLBACK");
        if (orderCallback != null) {
            playUrl.setOrderCallback(orderCallback);
        }
    }

    /**
     * 上报观看记录, 停止质量上报并重置状态
     * @param errorCode
     * @param userExit
     */
    public void release(int errorCode, boolean userExit) {
        getListenerManager().onBuffer(100);
        if (info != null) {
            VedioDetailInfo detailInfo = null;
            int position = 0;
            // Schedule items record history against their parent at position 0; in preview mode
            // only after more than 10000 ms of play.
            if (info instanceof VedioScheduleInfo) {
                if(!PlayQualityReport.OpenType.PREVIEW.equals(openType)) {
                    detailInfo = info.getParent();
                } else {
                    if (startTimeMillis > 0 && Clock.toLong() - startTimeMillis > 10000) {
                        // 预览时只有播放超过10秒才保存观看记录
                        detailInfo = info.getParent();
                    }
                }
            } else {
                if(!PlayQualityReport.OpenType.PREVIEW.equals(openType)) {
                    detailInfo = (VedioDetailInfo) info;
                    // Example: lastPosition 845 and no episode switch saves 845; lastPosition -1,
                    // 0, or a switch in progress saves 1.
                    if (switchingEpisode || lastPosition <= 0) {
                        position = 1;
                    } else {
                        position = lastPosition;
                    }
                } else {
                    if (startTimeMillis > 0 && Clock.toLong() - startTimeMillis > 10000) {
                        // 预览时只有播放超过10秒才保存观看记录
                        detailInfo = (VedioDetailInfo) info;
                    }
                }


            }
            if (detailInfo != null) {
                // A user exit from a VOD item saves its full length, so a 2700 length watched to
                // 845 is stored as 2700.
                if (userExit && VedioType.VOD == detailInfo.getType()) {
                    position = detailInfo.getLength();
                }
                //预告片不加入历史
                if (null != extras
                        && !extras.getBoolean("isTrailer")
                        && 202036 != errorCode
                        && 400001 != errorCode) {
                    new ViewHistoryRetrofitRequest(UserAction.ADD, null, detailInfo, position).request(null);
                    if(DebugSwitch.isDebug()){
                        Log.d(VodController.class.getSimpleName(),"===data===观看记录ADD");
                    }
                }

            }
            // With error code 202036 the quality report is stopped only outside preview; any other
            // code always stops it.
            if (202036 == errorCode) {
                if (openType != PlayQualityReport.OpenType.PREVIEW) {
                    getQuality().stop(context, info, errorCode);
                }
            } else {
                getQuality().stop(context, info, errorCode);
            }
        }
        // State is reset even when info was already null.
        resetState();
    }

    /**
     * 异常释放: 上报观看记录, 停止质量上报并重置状态
     * @param errorCode
     */
    @Override
    public void unNormalRelease(int errorCode) {
        getListenerManager().onBuffer(100);
        // The history record is sent unconditionally with lastPosition as it stands, without the
        // substitution of 1 or the preview check that release applies.
        if (info instanceof VedioScheduleInfo) {
            new ViewHistoryRetrofitRequest(UserAction.ADD, null, info.getParent(), lastPosition).request(null);
        } else {
            new ViewHistoryRetrofitRequest(UserAction.ADD, null, (VedioDetailInfo)info, lastPosition).request(null);
        }
        // Only codes 903 and 904 are forwarded to the quality report; every other code is reported
        // as 0.
        if (903 == errorCode || 904 == errorCode) {
            getQuality().stop(context, info, errorCode);
        } else {
            getQuality().stop(context, info, 0);
        }
        resetState();
    }

    /**
     * 是否已经释放播放器
     * @return true:播放器被释放否则为false
     */
    public boolean isRelease() {
        // resetState nulls context and extras, so any release makes this true; startWithUrl
        // recreates extras if missing.
        return (info == null || context == null || extras == null);
    }

    /**
     * 一个视频播放完成.
     */
    @Override
    public void onComplete() {
        if (info == null) {
            return;
        }
        if(isRelease()){
            return;
        }
        Log.i("itvapp", "VodController:onComplete()");
        getListenerManager().onBuffer(100);
        // The local variable shadows the field: info is the next item, this.info is still the one
        // that just finished.
        VedioBaseInfo info = findNextInfo(this.info);
        if (info != null) {
            //切换下一个视频
            getPlayer().stop();
            // The finished item's quality report is stopped and, for detail items, its history
            // saved at position 1 before switching.
            getQuality().stop(context, this.info, 0);
            if (this.info instanceof VedioDetailInfo) {
                //切集上报历史
                new ViewHistoryRetrofitRequest(UserAction.ADD, null, (VedioDetailInfo) this.info, 1).request(null);
            }
            getListenerManager().onVedioChange(info);
            //重置上一个位置
            lastPosition = 0;
            switchingEpisode = true;
            // Position -1 starts the next item from the beginning with the DEFAULT play kind.
            playFrom(info, -1);
        } else {
            // With no next item, listeners get completion and release(true) saves a VOD item at
            // its full length.
            getListenerManager().onComplete(this.info);
            release(true);
        }
    }

    /**
     * 如果存在要播放的下一个视频,则返回,否则返回null
     * @param info
     * @return
     */
    public VedioBaseInfo findNextInfo(VedioBaseInfo info) {
        // Example with five siblings: the item at index 2 yields index 3; at index 4, or when not
        // found, the first sibling is returned only if loopPlay is on, otherwise null.
        if (info instanceof VedioDetailInfo && ((VedioDetailInfo) info).getParent() != null
                && ((VedioDetailInfo) info).getParent().getChild() != null) {
            final List<VedioDetailInfo> list = ((VedioDetailInfo) info).getParent().getChild();
            int index = list.indexOf(info);
            if (index >= 0 && (index + 1) < list.size()) {
                return list.get(index + 1);
            }
            if (Settings.playSettings.loopPlay) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * 禁止 VOD 调用此方法
     * */
    @Override
    public VedioScheduleInfo getScheduleInfo() {
        // Always throws, so callers must not use it for this controller.
        throw new IllegalStateException("点播不允许调用此方法");
    }

    /**
     * 从给定的位置播放给定的信息
     * @param info 指定要播放的下一条信息
     * @param position 指定要播放的下一条信息从指定的位置开始播放
     */
    public void playFrom(VedioBaseInfo info, int position) {
        startPlay(info, position, false);
    }

    public void forceLoadHlsUrl() {
        // Replays the current item from position 0 with HLS forced; startWithUrl then does not
        // start a new quality report.
        startPlay(info, 0, true);
    }

    /**
     * 开始播放,负责启动播放器
     */
    public void startWithUrl(PlayUrl.UrlInfo playUrl, int position, boolean forceLoadHls) {
        // The URL, media and flags are passed to the player through extras under these keys, and
        // the controller is bound to PlayStatusChecker only after the player has started.
        if (info == null) {
            return;
        }
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putSerializable("urlInfo", playUrl);
        if (info instanceof VedioDetailInfo) {
            extras.putSerializable("videoInfo", info);
        }
        extras.putSerializable("isEncryption", info.isEncryption());
        extras.putBoolean("forceLoadHls",forceLoadHls);
        getPlayer().start(context, extras, getPlayType(), position);
        if(!forceLoadHls){
            getQuality().start(context, info, openType);
        }
        PlayStatusChecker.bindController(this);
    }

    @Override
    public void resume() {
        getPlayer().resume();
        // The paused flag makes resume report a resume action only after a pause.
        if(paused){
            getQuality().setActionType(context, PlayQualityReport.ActionType.resume, 0);
            paused = false;
        }
    }

    @Override
    public void pause() {
        getPlayer().pause();
        getQuality().setActionType(context, PlayQualityReport.ActionType.pause, 0);
        paused = true;
    }

    @Override
    public void seek(int position) {
        //跳到结尾且没有下一集时按播放完成处理
        if (position == getDuration() && findNextInfo(info) == null) {
            Log.i("itvapp", "mp-->VodController:seek()");
            onComplete();
        } else {
            getQuality().seekReport();
            getPlayer().seek(position);
            getQuality().setActionType(context, PlayQualityReport.ActionType.seek, 0);
        }
    }

    @Override
    public void transBitrate(ProxyType proxyType, int bitrate) {
        getQuality().reportTransBitrate(context);
        getPlayer().transBitrate(proxyType, bitrate);
    }

    @Override
    public int getPosition() {
        // lastPosition is updated only while playing or paused; a negative player position is
        // cached as is but returned as 0.
        Player2 player = getPlayer();
        PlayerStatus status = player.getStatus();
        if (status == PlayerStatus.PLAYING || status == PlayerStatus.PAUSE) {
            lastPosition = player.getPosition();
            return lastPosition <= 0 ? 0 : lastPosition;
        } else {
            return 0;
        }
    }

    @Override
    public VedioBaseInfo getPlayInfo() {
        return info;
    }

    @Override
    public int getDuration() {
        // Trailers use the trailer length and schedule items end minus start, so timestamps 1000
        // and 4600 give 3600; any other item gives 0.
        if (info instanceof VedioDetailInfo) {
            if (extras != null && extras.getBoolean("isTrailer")) {
                return ((VedioDetailInfo) info).getTrailerLength();
            }
            return ((VedioDetailInfo) info).getLength();
        } else if (info instanceof VedioScheduleInfo) {
            VedioScheduleInfo scheduleInfo = (VedioScheduleInfo) info;
            return scheduleInfo.getEndTimestamp() - scheduleInfo.getStartTimestamp();
        } else {
            return 0;
        }

    }

    @Override
    public String getPlayMessage() {
        // Schedule items show "Pause" or "Playback"; other items show "Pause" when paused,
        // "Playback" only with a forced watermark, and otherwise null.
        if (getPlayInfo() == null) {
            return null;
        } else if (getPlayInfo().getType() == VedioType.SCHEDULE) {
            if(getPlayer().getStatus() == PlayerStatus.PAUSE) {
                return "Pause";
            } else {
                return "Playback";
            }
        } else {
            if(getPlayer().getStatus() == PlayerStatus.PAUSE) {
                return "Pause";
            }else{
                if(getPlayInfo().isForcedWatermark()) {
                    return "Playback";
                }
            }
        }
        return null;
    }

    @Override
    public int getAvailable() {
        return getPlayer().getAvailable();
    }

    @Override
    public VedioDetailInfo getCodCurrentInfo(){
        // Returns the item only for detail items marked as channel on demand, otherwise null.
        if(info instanceof VedioDetailInfo && info.isChannelOnDemand()){
            return (VedioDetailInfo) info;
        }
        return null;
    }
}
