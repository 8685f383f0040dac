/*
 * Fans each log message out to up to three sinks: logcat when PlayProxyConfig.logcatEnabled is
 * set, the M3u8Proxy singleton's log method, and an optional listener. Each short method (d, e, i,
 * v, w) passes its matching android.util.Log priority, and each long-named method only delegates
 * to one of them. The listener is a single static slot shared by all callers, so setting it
 * replaces any earlier one.
 */
package com.jaldelio.playProxy.utils;

import android.util.Log;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.PlayProxyConfig;

import java.io.FileOutputStream;

/**
 * 日志打印
 */

public class LogUtils {

    public static FileOutputStream logStream;
    public static LogListener listener;

    /**
     * Every level reaches logcat only while logcatEnabled is set, but is always forwarded to the
     * M3u8Proxy instance and then to the listener.
     */
    public static void d(String tag, String log) {
        if (PlayProxyConfig.logcatEnabled) {
            Log.d(tag, log);
        }
        M3u8Proxy.getInstance().log(Log.DEBUG, tag, log);
        dispatch(Log.DEBUG, tag, log);
    }

    public static void e(String tag, String log) {
        if (PlayProxyConfig.logcatEnabled) {
            Log.e(tag, log);
        }
        M3u8Proxy.getInstance().log(Log.ERROR, tag, log);
        dispatch(Log.ERROR, tag, log);
    }

    public static void i(String tag, String log) {
        if (PlayProxyConfig.logcatEnabled) {
            Log.i(tag, log);
        }
        M3u8Proxy.getInstance().log(Log.INFO, tag, log);
        dispatch(Log.INFO, tag, log);
    }

    public static void v(String tag, String log) {
        if (PlayProxyConfig.logcatEnabled) {
            Log.v(tag, log);
        }
        M3u8Proxy.getInstance().log(Log.VERBOSE, tag, log);
        dispatch(Log.VERBOSE, tag, log);
    }

    public static void w(String tag, String log) {
        if (PlayProxyConfig.logcatEnabled) {
            Log.w(tag, log);
        }
        M3u8Proxy.getInstance().log(Log.WARN, tag, log);
        dispatch(Log.WARN, tag, log);
    }

    public static void debug(String tag, String log) {
        d(tag, log);
    }

    public static void error(String tag, String log) {
        e(tag, log);
    }

    public static void info(String tag, String log) {
        i(tag, log);
    }

    public static void verbose(String tag, String log) {
        v(tag, log);
    }

    public static void warn(String tag, String log) {
        w(tag, log);
    }

    public static void setOnLogListener(LogListener logListener) {
        // Passing null stops dispatching to a listener.
        listener = logListener;
    }

    /**
     * Exceptions thrown by the listener are swallowed, so a failing callback does not propagate
     * into the code that logged.
     */
    public static void dispatch(int priority, String tag, String log) {
        try {
            if (listener != null) {
                listener.onLog(priority, tag, log);
            }
        } catch (Exception ex) {

        }
    }

    public interface LogListener {
        void onLog(int priority, String tag, String log);
    }
}
