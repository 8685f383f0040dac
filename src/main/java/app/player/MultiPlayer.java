package app.player;

import android.media.MediaPlayer;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import com.jaldelio.playProxy.MediaPlayerPlus;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 组播播放器: plays the channel's multicast address (udp:// or multi://, the UrlInfo's outsite
 * URI) through the proxy's multicast receiver.
 */
public class MultiPlayer extends AbstractPlayer {

    @Override
    public String buildPlayUrl(PlayUrl.UrlInfo urlInfo) {
        sourceResolved = true;
        // An empty address returns null, so start reports a source error.
        if (StringUtils.isEmpty(urlInfo.getOutsiteURI())) {
            return null;
        }
        return urlInfo.getOutsiteURI();
    }

    @Override
    public int getBuffering() {
        return this.bufferPercent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "multi onError what=" + what + ",extra=" + extra);
        // Proxy failures move into the 10xxxx range, as "multi failed or timeout" gives 102001.
        if (what == MediaPlayerPlus.ERROR_PROXY_FAILURE) {
            this.errorCode = extra + 100000;
            this.status = PlayerStatus.NO_SIGNAL;
        } else {
            this.errorCode = extra;
            if (this.prepared) {
                this.status = PlayerStatus.ERROR;
            } else {
                this.status = PlayerStatus.NO_SIGNAL;
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // 开始缓冲
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                this.bufferPercent = 0;
                break;
            // 缓冲结束
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                this.bufferPercent = 100;
                break;
            // 组播首包延时
            case MediaPlayerPlus.INFO_MULTI_DELAY:
                if (this.playStatusInfo != null) {
                    this.playStatusInfo.setMulticastDelay(extra);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void clearLostRate() {
        if (mediaPlayer != null) {
            mediaPlayer.clearLostRate();
        }
    }

    @Override
    public int getSliceTime() {
        return 0;
    }
}
