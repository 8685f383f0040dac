/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Keeps the buffer thresholds it is given.
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    private int bufferForPlaybackMs = 2500;
    private int bufferForPlaybackAfterRebufferMs = 5000;

    public DefaultLoadControl() {
    }

    @Override
    public void setBufferParams(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public int getBufferForPlaybackMs() {
        return bufferForPlaybackMs;
    }

    public int getBufferForPlaybackAfterRebufferMs() {
        return bufferForPlaybackAfterRebufferMs;
    }
}
