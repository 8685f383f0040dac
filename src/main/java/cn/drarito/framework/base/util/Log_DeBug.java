/*
 * Sends debug and error messages to Logcat under the fixed tag mobile_debug, with no level check.
 */
package cn.drarito.framework.base.util;

import android.util.Log;

/**
 * 一些debug使用的日志带TAG
 */
public class Log_DeBug {
    private static final String TAG = "mobile_debug";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
