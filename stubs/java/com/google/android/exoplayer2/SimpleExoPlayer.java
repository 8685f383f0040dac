/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. It has no renderer: it keeps the player's state (source,
 * play-when-ready, position, volume) and, after prepare, reports buffering then ready to its
 * listeners on the creating thread's looper, so the app's player runs. An HLS source is loaded as a
 * player loads it (its playlist, then its segments in order, up to 30 s ahead of the position); a
 * load that fails is reported to the listeners as a playback error.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<Player.EventListener>();
    private final CopyOnWriteArrayList<VideoRendererEventListener> videoDebugListeners = new CopyOnWriteArrayList<VideoRendererEventListener>();
    private static final long BUFFER_MS = 30000;
    private volatile MediaSource mediaSource;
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

    /**
     * Listeners added here are stored but never called in this stub, which has no video renderer.
     */
    public void addVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
        setState(Player.STATE_BUFFERING);
        if (mediaSource instanceof HlsMediaSource) {
            Thread loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    load(mediaSource);
                }
            }, "exo-hls-loader");
            loader.setDaemon(true);
            loader.start();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SimpleExoPlayer.this.mediaSource == mediaSource && playbackState == Player.STATE_BUFFERING) {
                    setState(Player.STATE_READY);
                }
            }
        });
    }

    /** Loads the playlist (a master playlist's first variant), then each new segment; a live playlist is read again. */
    private void load(final MediaSource source) {
        try {
            URL playlist = new URL(source.getUri().toString());
            Set<String> loaded = new HashSet<String>();
            long loadedMs = 0;
            while (mediaSource == source) {
                String text = new String(read(playlist), "UTF-8");
                String[] lines = text.split("\r?\n");
                long segmentMs = 0;
                boolean variant = false;
                for (int i = 0; i < lines.length && mediaSource == source; i++) {
                    String line = lines[i].trim();
                    if (line.startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
                        playlist = new URL(playlist, lines[i + 1].trim());
                        variant = true;
                        break;
                    } else if (line.startsWith("#EXTINF:")) {
                        segmentMs = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                    } else if (!line.isEmpty() && !line.startsWith("#") && loaded.add(new URL(playlist, line).toString())) {
                        while (mediaSource == source && loadedMs - getCurrentPosition() > BUFFER_MS) {
                            Thread.sleep(200);
                        }
                        read(new URL(playlist, line));
                        loadedMs += segmentMs;
                    }
                }
                if (!variant && text.contains("#EXT-X-ENDLIST")) {
                    return;
                } else if (!variant) {
                    Thread.sleep(Math.max(1000, segmentMs / 2));
                }
            }
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaSource == source) {
                        for (Player.EventListener listener : listeners) {
                            listener.onPlayerError(new ExoPlaybackException(e));
                        }
                    }
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1 << 14];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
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

    /**
     * Only stores the flag and the position here. ExoPlayer also reports the change to listeners
     * through `onPlayerStateChanged`.
     */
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

    /**
     * Always 0 in this stub, unlike ExoPlayer, which gives the media's duration or `C.TIME_UNSET`
     * when it is not known.
     */
    public long getDuration() {
        return 0;
    }

    /**
     * Only moves the position here, with no buffering state and no listener event. ExoPlayer
     * reports the seek to listeners through `onSeekProcessed`.
     */
    public void seekTo(long positionMs) {
        position = positionMs;
        playStartedAt = SystemClock.elapsedRealtime();
    }

    /**
     * The holder is ignored in this stub, whereas ExoPlayer renders video onto the holder's
     * surface.
     */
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
