package cn.drarito.framework.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug switch of the framework, and holder of the user agent string that every request
 * sends. Debug output is on when the application is built debuggable.
 */
public class DebugSwitch {

    /**
     * User agent, "itv|android|pt|mode|version|user"; written by VideoSdk.updateUserAgent.
     */
    public static String userAgent = null;

    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    /**
     * @param device the device id the SDK is started with
     */
    public static void init(Context context, String device) {
        debug = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void destroy(Context context) {
        debug = false;
        userAgent = null;
    }
}
