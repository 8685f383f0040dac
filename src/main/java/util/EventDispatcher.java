package util;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Releases what a finished transfer holds, in the order given: streams, channels and files are
 * closed, HTTP connections disconnected. A String argument is the log tag, an Object[] is
 * released element by element, nulls are skipped and a failing release is logged.
 */
public class EventDispatcher {
    private static final String TAG = "EventDispatcher";

    private EventDispatcher() {
    }

    public static void dispatch(Object... resources) {
        if (resources == null) {
            return;
        }
        String tag = TAG;
        for (Object resource : resources) {
            if (resource instanceof String) {
                tag = (String) resource;
            } else if (resource instanceof Object[]) {
                dispatch((Object[]) resource);
            } else if (resource != null) {
                release(tag, resource);
            }
        }
    }

    private static void release(String tag, Object resource) {
        try {
            if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            } else if (resource instanceof HttpURLConnection) {
                ((HttpURLConnection) resource).disconnect();
            }
        } catch (Exception e) {
            Log.w(tag, "release " + resource.getClass().getSimpleName() + " failed", e);
        }
    }
}
