/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. The tracks of a source; carries nothing here.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
