/*
 * Stand-in for ExoPlayer's constants (ExoPlayer is not served here): only the one the app reads.
 */
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
