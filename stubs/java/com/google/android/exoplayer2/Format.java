/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. A media format; carries nothing here.
 */
package com.google.android.exoplayer2;

public final class Format {
}
