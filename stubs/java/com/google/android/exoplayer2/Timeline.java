/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. The media timeline; carries nothing here.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
