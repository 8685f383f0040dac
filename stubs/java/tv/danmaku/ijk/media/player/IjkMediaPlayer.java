/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a patched ijkplayer build; not served by any registry
 * here). It has no decoder and loads no native library: it keeps the player's state (source,
 * options, looping, volume, play/pause, position) and raises the prepared callback on the
 * caller's looper after prepareAsync, so the app's players run. Multicast statistics report an
 * empty stream.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Of the listeners stored here, only the prepared one is ever called, so no completion, info,
 * error or video size event reaches the app, while ijkplayer raises these from its native player.
 * Looping therefore never restarts anything.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler;
    private final Map<String, Object> options = new HashMap<String, Object>();
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private String dataSource;
    private boolean looping;
    private boolean playing;
    private long position;
    private long playStartedAt;
    private boolean released;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (path == null) {
            throw new IllegalArgumentException("data source is null");
        }
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setSurface(Surface surface) {
    }

    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("no data source");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void start() throws IllegalStateException {
        if (!playing) {
            playing = true;
            playStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public void pause() throws IllegalStateException {
        position = getCurrentPosition();
        playing = false;
    }

    public void stop() throws IllegalStateException {
        playing = false;
        position = 0;
    }

    public void reset() {
        stop();
        dataSource = null;
        options.clear();
    }

    public void release() {
        reset();
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long msec) throws IllegalStateException {
        position = msec;
        if (playing) {
            playStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public long getCurrentPosition() {
        // While playing, the position grows with elapsed time and has no end, since no media
        // length bounds it.
        return playing ? position + SystemClock.elapsedRealtime() - playStartedAt : position;
    }

    public long getDuration() {
        // This is always 0 here, whereas ijkplayer gives the length of the prepared stream in
        // milliseconds.
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    public void _setFccUrl(String fccUrl) {
        options.put("fcc-url", fccUrl);
    }

    public void _setAudioIdentifier(int identifier) {
        options.put("audio-identifier", identifier);
    }

    public void resetLostRate() {
    }

    public String _getMulticastInfo() {
        return "{\"DownloadSpeed\":0,\"CurrentLostRate\":0,\"MaxLostRate\":0,\"AvgLostRate\":0,"
                + "\"MCDelayTime\":0,\"LiveServerTime\":0,\"FCCEnabled\":0}";
    }
}
