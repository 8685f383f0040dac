package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's own small key/value store (saved accounts, active account, MSISDN),
 * kept apart from the settings of AppPreferences.
 */
public class SpHelper {
    private static final String FILE_NAME = "sp_helper";

    private SpHelper() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringSP(Context context, String key) {
        return getStringSP(context, key, null);
    }

    public static String getStringSP(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void saveStringSP(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void removeSavedSP(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
