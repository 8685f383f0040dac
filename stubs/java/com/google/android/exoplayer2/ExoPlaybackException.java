/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. A playback failure.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
