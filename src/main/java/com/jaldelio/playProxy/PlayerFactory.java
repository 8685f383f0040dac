/*
 * Chooses which MediaPlayerPlus implementation to build from a PlayerType, records that choice in
 * the shared PlayProxyConfig and returns it. Callers wanting custom Exo buffer thresholds must set
 * them after this call.
 */
package com.jaldelio.playProxy;

import android.content.Context;

import com.jaldelio.playProxy.model.PlayerType;
import com.jaldelio.playProxy.utils.LogUtils;

public class PlayerFactory {

    /**
     * Resets the Exo buffer settings to -1, so the next prepareAsync uses its defaults
     * unless they are set again first.
     */
    public static MediaPlayerPlus createMediaPlayer(Context context, boolean closed, PlayerType type) throws Exception {
        PlayProxyConfig.exoBufferForPlaybackMs = -1;
        PlayProxyConfig.exoBufferForPlaybackAfterRebufferMs = -1;
        if (type == PlayerType.MediaPlayer) {
            LogUtils.debug("m3u8", "player type: media player");
            PlayProxyConfig.playerType = PlayerType.MediaPlayer;
            return new MediaPlayerPlus(context, closed);
        } else if (type == PlayerType.ExoPlayer) {
            LogUtils.debug("m3u8", "player type: exo player");
            PlayProxyConfig.playerType = PlayerType.ExoPlayer;
            return new ExoMediaPlayer(context, closed);
        } else if (type == PlayerType.IjkPlayer) {
            LogUtils.debug("m3u8", "player type: ijk player");
            PlayProxyConfig.playerType = PlayerType.IjkPlayer;
            return new MulticastPlayer(context, closed);
        } else {
            LogUtils.debug("m3u8", "player type: ijk player v2");
            PlayProxyConfig.playerType = PlayerType.IjkPlayerV2;
            return new IjkV2Player(context, closed);
        }
    }
}
