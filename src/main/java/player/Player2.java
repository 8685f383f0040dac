/*
 * Declares the playback contract shared by each concrete player and by the manager that forwards
 * to them. It covers lifecycle calls (start, join, pause, resume, seek, stop, release), display
 * binding, bitrate and audio switching, and queries for position, buffering, status and
 * statistics.
 */
package player;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;

import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.enums.PlayerStatus;

import com.jaldelio.playProxy.model.ProxyType;

public interface Player2 {
    void clearLostRate();

    String getAudioLanguageInfo();

    int getAvailable();

    int getBuffering();

    int getDuration();

    int getErrorNum();

    PlayStatusInfo getPlayStatus();

    int getPosition();

    int getSliceTime();

    PlayerStatus getStatus();

    String getUrl();

    boolean isOnBuffer();

    boolean isStop();

    void join(Bundle bundle, int delaySeconds);

    void pause();

    void refreshParm();

    void release();

    void resume();

    void seek(int seconds);

    void setAudioLanguage(String audioLanguage);

    void setDisplay(Context context, Bundle bundle, SurfaceView surfaceView);

    void setVirtualChildType(int type);

    void start(Context context, Bundle bundle, int playType, int startSeconds);

    void stop();

    boolean transBitrate(ProxyType proxyType, int startSeconds);
}
