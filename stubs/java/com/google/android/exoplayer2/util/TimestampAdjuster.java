/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. The patched build keeps the last adjusted TS timestamp and PTS in
 * these statics; the app resets them (Long.MIN_VALUE) for each new source or seek.
 */
package com.google.android.exoplayer2.util;

public final class TimestampAdjuster {
    public static long adjustTsTimestampPrevResult = Long.MIN_VALUE;
    public static long adjustTsTimestampPrevPts = Long.MIN_VALUE;

    private TimestampAdjuster() {
    }
}
