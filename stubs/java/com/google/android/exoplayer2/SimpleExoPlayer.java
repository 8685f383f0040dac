/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. It has no renderer: it keeps the player's state (source,
 * play-when-ready, position, volume) and, after prepare, reports buffering then ready to its
 * listeners on the creating thread's looper, so the app's player runs.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<Player.EventListener>();
    private final CopyOnWriteArrayList<VideoRendererEventListener> videoDebugListeners = new CopyOnWriteArrayList<VideoRendererEventListener>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private long position;
    private long playStartedAt;
    private float volume = 1f;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
        setState(Player.STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SimpleExoPlayer.this.mediaSource == mediaSource && playbackState == Player.STATE_BUFFERING) {
                    setState(Player.STATE_READY);
                }
            }
        });
    }

    private void setState(final int state) {
        if (state == Player.STATE_READY) {
            playStartedAt = SystemClock.elapsedRealtime();
        }
        playbackState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        position = getCurrentPosition();
        playStartedAt = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
    }

    public long getCurrentPosition() {
        if (playWhenReady && playbackState == Player.STATE_READY) {
            return position + SystemClock.elapsedRealtime() - playStartedAt;
        }
        return position;
    }

    public long getDuration() {
        return 0;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        playStartedAt = SystemClock.elapsedRealtime();
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        position = getCurrentPosition();
        mediaSource = null;
        if (playbackState != Player.STATE_IDLE) {
            setState(Player.STATE_IDLE);
        }
    }

    public void release() {
        mediaSource = null;
        playbackState = Player.STATE_IDLE;
        listeners.clear();
        videoDebugListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
