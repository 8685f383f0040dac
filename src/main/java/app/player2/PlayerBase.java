/*
 * Common base for playback controllers: a factory picks the subclass from the item, and every
 * instance reaches the same listener manager, player and quality report through shared instances.
 * Subclasses keep the playing item, context and extras in the public fields and clear them on
 * release.
 */
package app.player2;

import android.content.Context;
import android.os.Bundle;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.VedioManager;

import com.jaldelio.playProxy.model.ProxyType;

import listener.ListenerManager;
import player.Player2;
import player.PlayerManager;

public abstract class PlayerBase {

    public VedioBaseInfo info = null;
    public Context context = null;
    public Bundle extras = null;

    public abstract int getPlayType();

    public abstract VedioBaseInfo getPlayInfo();

    public abstract VedioDetailInfo getCodCurrentInfo();

    public abstract VedioScheduleInfo getScheduleInfo();

    public abstract String getPlayMessage();

    public abstract void play(Context context, Bundle extras, VedioBaseInfo vedioInfo, int startPos, PlayQualityReport.OpenType openType);

    public abstract void seek(int offset);

    public abstract void pause();

    public abstract void resume();

    /**
     * 释放播放资源（点播释放时会同步播放位置到服务器）
     */
    public abstract void release(boolean hand);

    public abstract void unNormalRelease(int errorCode);

    public abstract int getPosition();

    public abstract int getDuration();

    //有效的播放位置
    public abstract int getAvailable();

    public abstract void transBitrate(ProxyType proxyType, int bitRate);

    public static PlayerBase create(VedioBaseInfo info) {
        if (info == null)
            return null;

        PlayerBase controller = null;
        // Channel-on-demand items always get CodPlayer, whatever their type.
        if (info.isChannelOnDemand()) {
            return new CodPlayer();
        }

        VedioType type = info.getType();
        // A null info gives null, and so does any type not listed here.
        switch (type) {
            case VOD:
            case LINK_VOD_CHILD:
            case SCHEDULE:
                controller = new VodController();
                break;
            case LIVE:
                controller = new LivePlayer();
                break;
            case VIRTUAL_LIVE:
                controller = new VirtualChannelController();
                break;
            case COD:
                controller = new CodPlayer();
                break;
        }

        return controller;
    }

    /**
     * These accessors return shared instances, so all controllers use the same listeners, player
     * and quality report.
     */
    public final ListenerManager getListenerManager() {
        return VedioManager.getInstance().getListenerManager();
    }

    public final Player2 getPlayer() {
        return PlayerManager.getInstance();
    }

    public PlayQualityReport getQuality() {
        return PlayQualityReport.getInstance();
    }


    /**
     * No-op hooks; subclasses override the ones they need.
     */
    public void onComplete() {
    }

    public void onError(ItvException e) {
    }

    public void onStart() {
    }
}
