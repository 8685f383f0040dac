package time;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats, a new instance on each call (SimpleDateFormat is not thread safe).
 * Formats exchanged with the servers use Locale.ENGLISH so that digits and calendar stay Western
 * whatever the app language; formats shown to the user follow the default locale.
 */
public class DateFormats {

    private DateFormats() {
    }

    /** 20260131 (the EPG's schedule day). */
    public static SimpleDateFormat yyyyMMdd_E() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    }

    /** 20260131235959. */
    public static SimpleDateFormat yyyyMMddHHmmss() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    }

    /** 2026-01-31. */
    public static SimpleDateFormat yyyy_MM_dd() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /** 2026-01-31 (schedule day sent with a push to the set-top box). */
    public static SimpleDateFormat yyyy__MM__dd() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /** 2026-01-31 23:59:59. */
    public static SimpleDateFormat yyyy_MM_dd_HH_mm_ss() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /** 23:59. */
    public static SimpleDateFormat HH_mm() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /** 23:59:59. */
    public static SimpleDateFormat HH_mm_ss() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    /** Month name. */
    public static SimpleDateFormat MMMM() {
        return new SimpleDateFormat("MMMM", Locale.getDefault());
    }

    /** 01-31. */
    public static SimpleDateFormat MM_dd() {
        return new SimpleDateFormat("MM-dd", Locale.getDefault());
    }

    /** January 31, 2026. */
    public static SimpleDateFormat MMMM_dd_yyyy() {
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    }
}
