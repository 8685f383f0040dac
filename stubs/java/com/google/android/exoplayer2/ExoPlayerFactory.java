/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Creates the player.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
