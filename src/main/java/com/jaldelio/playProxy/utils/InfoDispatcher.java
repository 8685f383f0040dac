/*
 * Forwards info events to one static listener; dispatch and info behave the same, do nothing when
 * no listener is set, and setOnInfoListener replaces any previous listener.
 */
package com.jaldelio.playProxy.utils;

public class InfoDispatcher {
    public static InfoListener listener;
    public static void dispatch(int what, Object object) {
        if (listener != null) {
            listener.onInfo(what, object);
        }
    }

    public static void info(int what, Object object) {
        dispatch(what, object);
    }

    public static void setOnInfoListener(InfoListener listener) {
        InfoDispatcher.listener = listener;
    }

    public interface InfoListener {
        void onInfo(int what, Object object);
    }
}
