/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Builds the renderers.
 */
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
