/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Buffering policy; setBufferParams is the patched build's setter (ms
 * of media needed to start, and to restart after a rebuffer).
 */
package com.google.android.exoplayer2;

public interface LoadControl {
    void setBufferParams(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs);
}
