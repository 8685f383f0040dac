/*
 * Adapts the base player to HLS: it builds the stream URL, tracks stalls by polling the playback
 * position, turns error callbacks into status and codes, and handles buffering, bitrate and m3u8
 * master info events.
 */
package app.player;

import android.media.MediaPlayer;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import com.jaldelio.playProxy.MediaPlayerPlus;

import time.Clock;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.OfflineTaskManager;

/**
 * Hls 播放器
 */
public class HlsPlayer extends AbstractPlayer {

    /**
     * Third-party channels use the outside URI as it is. Otherwise both domain and path are
     * required, and they are joined with no separator added.
     */
    @Override
    public String buildPlayUrl(PlayUrl.UrlInfo urlInfo) {
        sourceResolved = true;
        if (urlInfo.getChannelType() == LiveChannelType.TYPE_THIRD) {
            return urlInfo.getOutsiteURI();
        } else if (StringUtils.isEmpty(urlInfo.getMainDomain())) {
            return null;
        } else if (StringUtils.isEmpty(urlInfo.getUrl())) {
            return null;
        } else {
            return urlInfo.getMainDomain() + urlInfo.getUrl();
        }
    }

    /**
     * Meant to be polled: each call measures the milliseconds since the previous call, and the
     * first call only sets the baseline. While playing, seekPosition advances by that interval; if
     * the position has not moved, the interval also goes into playedOffset. For example, 500 ms
     * with the position stuck at 12000 adds 500 to both, so getPosition does not change. A
     * position stuck at 0 counts as start-up buffering.
     */
    @Override
    public int getBuffering() {
        long curTime = Clock.toLong();
        int interval = (int) (curTime - this.lastBufferTime);
        if (this.lastBufferTime < 0) {
            this.lastBufferTime = curTime;
            interval = 0;
        }
        if (interval > 0) {
            this.lastBufferTime = curTime;
            if (mediaPlayer != null) {
                if (status == PlayerStatus.PLAYING) {
                    seekPosition += interval;
                    int position = mediaPlayer.getCurrentPosition();
                    if (position == this.lastPosition) {
                        if (position == 0) {
                            if (this.bufferPercent == 0) {
                                this.playedOffset += interval;
                            }
                            this.buffering = true;
                        } else {
                            this.bufferPercent = 0;
                            this.playedOffset += interval;
                            this.buffering = false;
                        }

                    } else {
                        this.bufferPercent = 100;
                    }
                    this.lastPosition = position;
                }
            }
        }
        return this.bufferPercent;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "hls onError what=" + what + ",extra=" + extra);
        // ERROR_PROXY_FAILURE shifts extra into the 10xxxx range: extra 1506 becomes 101506.
        if (what == MediaPlayerPlus.ERROR_PROXY_FAILURE) {
            this.errorCode = extra + 100000;
            this.status = PlayerStatus.NO_SIGNAL;
        } else if ((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) && (extra == 0)) {
            this.status = PlayerStatus.NO_SIGNAL;
            this.errorCode = extra;
        } else if (what == MediaPlayerPlus.ERROR_WHAT_DEFAULT) {
            this.status = PlayerStatus.ERROR;
            this.errorCode = extra;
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
                Log.i(TAG, "MEDIA_INFO_BUFFERING_START");
                if (buffering) {
                    this.bufferPercent = 0;
                }
                break;
            // 缓冲结束
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "MEDIA_INFO_BUFFERING_END");
                if (buffering) {
                    this.bufferPercent = 100;
                }
                break;
            // 码率信息
            case 74238: {
                if (this.playStatusInfo != null) {
                    this.playStatusInfo.setBitrate(extra);
                }

                break;
            }

            // 记录 m3u8 主列表中的码率信息
            case MediaPlayerPlus.INFO_M3U8_MASTER:
                // videoId is set only when start received "videoInfo".
                if (!StringUtils.isEmpty(this.videoId)) {
                    String m3u8 = this.mediaPlayer.getM3u8Master();
                    OfflineTaskManager manager = OfflineTaskManager.getManager(context);
                    manager.setBitrateSize(videoId, m3u8);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public int getSliceTime() {
        return 0;
    }
}
