/*
 * States a player can report, from normal playback to signal and network errors.
 */
package cn.drarito.framework.vedio.enums;

public enum PlayerStatus {
    STOP,
    PLAYING,
    PAUSE,
    ERROR,
    NO_SIGNAL,//无信号
    NET_ERROR//网络错误
}
