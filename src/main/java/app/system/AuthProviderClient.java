/*
 * Reads and writes authentication and device state held by a content provider, with each kind of
 * data at its own path under one authority. Key/value data, meaning the API config and the offline
 * cache, comes through queryMap, which reads each row's first two columns. Single values are read
 * from the first column of the first row. The last-channel and power-on-channel parameters are
 * stored as one "GUID|address" string, and the getters split it. Most failures are logged or
 * swallowed and come back as null or an empty map, so callers must handle missing values.
 */
package app.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.drarito.framework.base.device.LoginState;
import cn.drarito.framework.base.util.Utils;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuthProviderClient {

    private static final String apiUri = "content://cn.drarito.auth.provider/api";
    private static final String statusUri = "content://cn.drarito.auth.provider/status";
    private static final String offlineConfigUri = "content://cn.drarito.auth.provider/offline_config";
    private static final String lastParmUri = "content://cn.drarito.auth.provider/last_parm";
    private static final String powerChannelParmUri = "content://cn.drarito.auth.provider/power_channel_parm";
    private static final String lastKeyEventTimeUri = "content://cn.drarito.auth.provider/last_keyevent_time";


    /**
     * Each row gives a key from column 0 and a value from column 1, and a later row with the same
     * key overwrites an earlier one. Any exception stops reading and returns what was collected so
     * far, often an empty map, so this method never returns null.
     */
    private static Map<String, String> queryMap(Context context, String uri) {
        Map<String, String> maps = Collections.synchronizedMap(new HashMap<String, String>());
        Cursor cursor = null;
        try {
            Uri lastParmUri = Uri.parse(uri);
            cursor = context.getContentResolver().query(lastParmUri, null, null, null, null);
            // If the resolver returns a null cursor, this call throws and the catch below turns
            // that into an empty result.
            while (cursor.moveToNext()) {
                maps.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception ignore) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return maps;
    }

    /**
     * Returns the raw "GUID|address" string for the last channel. It returns null for a null
     * context, a query with no rows, or a failed query.
     */
    private static String getLastParm(Context context) {
        if (context != null) {
            Uri lastParmUri = Uri.parse(AuthProviderClient.lastParmUri);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(lastParmUri, null, null, null, null);
                if (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    return value;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Same single-value read as getLastParm, but for the power-on channel string.
     */
    private static String getPowerChannelParm(Context context) {
        if (context != null) {
            Uri powerChannelParmUri = Uri.parse(AuthProviderClient.powerChannelParmUri);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(powerChannelParmUri, null, null, null, null);
                if (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    return value;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Each key is blanked by writing an empty string, and all keys go out in one update call.
     * Nothing happens for a null context, but exceptions from update are not caught here.
     */
    public static void clearOfflineCache(Context context, Set<String> keys) {
        if (context != null) {
            Uri offlineUserConfigUri = Uri.parse(AuthProviderClient.offlineConfigUri);
            ContentValues values = new ContentValues();
            for (String key : keys) {
                values.put(key, "");
            }
            context.getContentResolver().update(offlineUserConfigUri, values, null,
                    null);
        }
    }

    /**
     * Writes one "value" column to the given path. The context is not checked, so a null context
     * ends in the catch and nothing is written.
     */
    private static void updateValue(Context context, String uri, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            Uri aimUri = Uri.parse(uri);
            context.getContentResolver().update(aimUri, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Map<String, String> getConfigParms(Context context) {
        return queryMap(context, AuthProviderClient.apiUri);
    }

    /**
     * Returns null when the key is absent, which also covers a failed config query.
     */
    public static String getKeyUrl(Context context) {
        Map<String, String> maps = getConfigParms(context);
        String url = maps.get("cn.drarito.api.config.parm.KEY_SERVICES");
        return url;
    }

    public static String getLastChannelAddress(Context context) {
        String lastParm = getLastParm(context);
        String address = null;
        try {
            address = lastParm.split("\\|")[1];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return address;
    }

    /**
     * Takes the part before the first "|". A string with no separator comes back whole, and null
     * input gives null.
     */
    public static String getLastChannelGUID(Context context) {
        String lastParm = getLastParm(context);
        String guid = null;
        try {
            guid = lastParm.split("\\|")[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return guid;
    }

    /**
     * Single-value read of the string that saveLastKeyEventParm stores at the same path.
     */
    public static String getLastKeyEvenTime(Context context) {
        if (context != null) {
            Uri lastKeyEventTime = Uri.parse(AuthProviderClient.lastKeyEventTimeUri);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(lastKeyEventTime, null, null, null, null);
                if (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    return value;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public static Map<String, String> getOfflineCache(Context context) {
        return queryMap(context, AuthProviderClient.offlineConfigUri);
    }

    public static String getPowerChannelAddress(Context context) {
        String powerChannelParm = getPowerChannelParm(context);
        String address = null;
        try {
            address = powerChannelParm.split("\\|")[1];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return address;
    }

    public static String getPowerChannelGUID(Context context) {
        String powerChannelParm = getPowerChannelParm(context);
        String guid = null;
        try {
            guid = powerChannelParm.split("\\|")[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return guid;
    }

    /**
     * Both the user token and check key entries must be present, or the result is null. For the
     * token "a b" and the key "k1", the result is "usertoken=a+b&key=k1". The "&key=" part is left
     * out when the check key is empty.
     */
    public static String getUrlFragment(Context context) {
        Map<String, String> maps = getConfigParms(context);
        if (!maps.isEmpty() && maps.containsKey("cn.drarito.api.config.auth.USER_TOKEN")
                && maps.containsKey("cn.drarito.api.config.auth.CHECK_KEY")) {
            StringBuilder buffer = new StringBuilder();
            try {
                buffer.append("usertoken=");
                buffer.append(URLEncoder.encode(maps.get("cn.drarito.api.config.auth.USER_TOKEN"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String keyParm = maps.get("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isEmpty(keyParm)) {
                try {
                    buffer.append("&key=");
                    buffer.append(URLEncoder.encode(keyParm, "UTF-8"));
                } catch (UnsupportedEncodingException ignore) {

                }
            }
            return buffer.toString();
        }
        return null;
    }

    /**
     * Builds the pattern itv|android|product|version|userId; for example, the product "p1",
     * version "2.0" and user "ANONYMOUS" give "itv|android|p1|2.0|ANONYMOUS". A missing user ID
     * prints as "null".
     */
    public static String getUserAgent(Context context, String productId) {
        Map<String, String> maps = getConfigParms(context);
        String userId = maps.get("cn.drarito.api.config.auth.USER_ID");
        String userAgent;
        if (StringUtils.equals(userId, "ANONYMOUS")) {
            userAgent = String.format("itv|android|%s|%s|%s", productId, Utils.getVersionName(context), userId);
        } else {
            userAgent = String.format("itv|android|%s|%s|%s", productId, Utils.getVersionName(context), userId);
        }
        return userAgent;
    }

    /**
     * The state stays 0 when there is no row, when the value is not numeric, or when the query
     * fails. LoginState.getLoginState then maps that integer.
     */
    public static LoginState loginOfflineState(Context context) {
        Cursor cursor = null;
        int state = 0;
        try {
            Uri statusUri = Uri.parse(AuthProviderClient.statusUri);
            cursor = context.getContentResolver().query(statusUri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                state = Integer.valueOf(cursor.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return LoginState.getLoginState(state);
    }

    public static void saveLastKeyEventParm(Context context, String parm) {
        updateValue(context, AuthProviderClient.lastKeyEventTimeUri,parm);
    }

    /**
     * Counterpart of getOfflineCache: it copies every entry into one ContentValues and sends a
     * single update. Nothing happens for a null context.
     */
    public static void saveOfflineCache(Context context, Map<String, String> cache) {
        if (context != null) {
            Uri offlineUserConfigUri = Uri.parse(AuthProviderClient.offlineConfigUri);
            ContentValues values = new ContentValues();
            for (String key : cache.keySet()) {
                values.put(key, cache.get(key));
            }
            context.getContentResolver().update(offlineUserConfigUri, values, null,
                    null);
        }
    }
}
