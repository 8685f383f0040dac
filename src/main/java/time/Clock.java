package time;

import java.util.Date;

/**
 * The app's clock: the device time corrected by the offset to the server time that the EPG
 * replies report (ServerTime, in seconds).
 */
public class Clock {

    /** Server time minus device time, in seconds. */
    private static volatile long timeStampDiff = 0;

    private Clock() {
    }

    /**
     * Takes the server's current time (seconds since 1970) as the correct time from now on.
     */
    public static void correction(long serverTimeSeconds) {
        timeStampDiff = serverTimeSeconds - System.currentTimeMillis() / 1000;
    }

    /** Server time minus device time, in seconds (0 until the first correction). */
    public static long getTimeStampDiff() {
        return timeStampDiff;
    }

    /** Current corrected time in milliseconds. */
    public static long toLong() {
        return System.currentTimeMillis() + timeStampDiff * 1000;
    }

    /** Current corrected time in seconds. */
    public static int toInt() {
        return (int) (toLong() / 1000);
    }

    public static Date toDate() {
        return new Date(toLong());
    }

    public static Date getCurrentDate() {
        return toDate();
    }
}
