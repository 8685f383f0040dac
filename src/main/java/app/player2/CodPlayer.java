/*
 * Channel-on-demand playback controller built on VodController. getPosition reads the shared
 * Player2 and caches the value in lastPlayPosition, which release later sends as a view-history
 * entry. When an item completes, it plays the next entry found locally, or else asks CodDAO for
 * one and restarts playback through VedioManager. release clears info, context and extras, so a
 * CodDAO callback that arrives later returns early.
 */
package app.player2;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.framework.vedio.player.manager.callback.IOrderCallback;

import cz.msebera.android.httpclient.client.HttpResponseException;

import player.Player2;

public class CodPlayer extends VodController {

    /**
     * Stays -1 until getPosition reads the player while it is playing or paused; release reports
     * this value, so it is the last position seen, not the position at release time.
     */
    private volatile int lastPlayPosition = -1;

    @Override
    public void attachOrderCallback(PlayUrl url) {
        // An order callback is attached only when extras holds one under this key; otherwise the
        // url is left untouched.
        IOrderCallback callback = (IOrderCallback) extras.getSerializable("PLAY_ORDER_CALLBACK");
        if (callback != null) {
            url.setOrderCallback(callback);
        }
    }

    @Override
    public VedioDetailInfo getCodCurrentInfo() {
        return super.getCodCurrentInfo();
    }

    @Override
    public VedioBaseInfo getPlayInfo() {
        VedioBaseInfo info = super.getPlayInfo();
        // Callers get the parent of the current info rather than the info itself, or null when
        // nothing is playing.
        if (info != null) {
            return info.getParent();
        }

        return null;
    }

    @Override
    public int getPosition() {
        Player2 player = getPlayer();
        PlayerStatus status = player.getStatus();
        // Outside PLAYING and PAUSE the player position is not used, and lastPlayPosition keeps its
        // previous value.
        if (status != PlayerStatus.PLAYING && status != PlayerStatus.PAUSE) {
            return 0;
        }

        // The raw value is cached even when negative: a player reading of -1 is stored as -1 but
        // returned as 0.
        lastPlayPosition = player.getPosition();
        if (lastPlayPosition < 0)
            return 0;

        return lastPlayPosition;
    }

    @Override
    public void onComplete() {
        if (info == null) {
            return;
        }

        getListenerManager().onBuffer(0);

        // A next entry found locally becomes info and plays from start position -1; only when none
        // exists is the server asked.
        VedioDetailInfo detailInfo = (VedioDetailInfo) findNextInfo(info);
        if (detailInfo != null) {
            info = detailInfo;
            playFrom(detailInfo, -1);
        } else {
            CodDAO.loadNextVodByVedio((VedioDetailInfo) info, new ICallback.AbsCallback() {
                @Override
                public void success(Object _t) {
                    VedioDetailInfo detailInfo = (VedioDetailInfo) _t;
                    // release may have run while the request was pending; it nulls extras and
                    // context, so the next item is not started.
                    if (extras == null || context == null) {
                        return;
                    }
                    // The confirm callback is cleared before extras go to VedioManager for the
                    // next item.
                    extras.putSerializable("PLAY_CONFIRM_CALLBACK", null);
                    VedioManager.getInstance().play(context, extras, detailInfo, PlayQualityReport.OpenType.ACTIVE);
                }

                @Override
                public void failure(Throwable _e) {
                    // Both branches raise error 651; the last argument is the HTTP status code
                    // when there is one, otherwise 1.
                    if (_e instanceof HttpResponseException) {
                        HttpResponseException e = (HttpResponseException) _e;
                        int header = getErrorHeader();
                        ItvException ex = ItvException.createException(651, header, e.getStatusCode());
                        onError(ex);
                    } else {
                        int header = getErrorHeader();
                        ItvException ex = ItvException.createException(651, header, 1);
                        onError(ex);
                    }
                }

                @Override
                public void loading() {
                    getListenerManager().onBuffer(0);
                }
            });
        }
    }

    public void release(boolean hand) {
        getListenerManager().onBuffer(100);
        VedioBaseInfo vedioInfo = info;
        // Only the first release after playback does this work; a later call only reports buffer
        // 100, because info is already null.
        if (vedioInfo != null) {
            // Schedule items record history against their parent; every other item is cast to
            // VedioDetailInfo.
            if (vedioInfo instanceof VedioScheduleInfo) {
                // 节目单触发
                ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(UserAction.ADD, null, info.getParent(), lastPlayPosition);
                request.request(null);
            } else {
                ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(UserAction.ADD, null, (VedioDetailInfo) info, lastPlayPosition);
                request.request(null);
            }

            getQuality().stop(context, info, 0);
            PlayStatusChecker.bindController(null);
            info = null;
            context = null;
            extras = null;
        }
    }
}
