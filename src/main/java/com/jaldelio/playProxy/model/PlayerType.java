/*
 * Enumerates media player choices, each tied to a fixed integer from getValue, numbered 0 to 3 in
 * declaration order.
 */
package com.jaldelio.playProxy.model;

public enum PlayerType {
    /**
     * Android 原生播放器
     */
    MediaPlayer(0),
    /**
     * Google exoplayer
     */
    ExoPlayer(1),
    /**
     * ijkplayer
     */
    IjkPlayer(2),
    IjkPlayerV2(3);

    private final int value;

    PlayerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
