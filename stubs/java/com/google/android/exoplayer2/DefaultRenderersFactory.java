/*
 * Stand-in for ExoPlayer 2 (a patched 2.x build; ExoPlayer is not served by any registry here):
 * only the members the app's ExoMediaPlayer uses. Builds the renderers; none here.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
