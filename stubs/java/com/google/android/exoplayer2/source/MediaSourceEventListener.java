/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Load events of a media source.
 */
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
