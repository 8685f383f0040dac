/*
 * Wraps the wall clock, the time since boot and date formatting.
 */
package com.jaldelio.playProxy.utils;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String dateToString(Date date, String format) {
        // Builds a new SimpleDateFormat on each call, using the default locale.
        return new SimpleDateFormat(format).format(date);
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public static long getElapsedMS() {
        return SystemClock.elapsedRealtime();
    }
}
