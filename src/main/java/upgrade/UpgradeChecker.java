/*
 * check reads the installed versionName, trims its trailing letters, and sends it with a fixed app
 * name and type to the update server in a GET. It then compares the reply's version with the local
 * one. All of that runs on a new thread named UpgradeChecker, and one outcome is posted to a
 * main-looper handler. onUpdata gets the reply's url, text and force flag when the server is
 * newer; onNotUpdata is called when it is equal or older. onUpdataError receives any exception on
 * the way, including a non-200 status. Each call has its own thread and handler, and no state is
 * shared between calls.
 */
package upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.method.HttpGetMethod;
import app.upgrade.UpgradeRequestFormatter;
import app.upgrade.UpgradeResponseParser;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.update.enums.AddressEnum;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.NetException;

import client.HttpExecutor;

import cz.msebera.android.httpclient.HttpResponse;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the update server (VersionQuery.ashx) for the app's latest package and compares its
 * version with the installed one. The query runs on its own thread; the callback is called on
 * the main thread.
 */
public class UpgradeChecker {
    private static final String TAG = "itvUpgrade";
    private static final String APP_NAME = "ItvAndroidMobile";
    private static final String UPDATE_TYPE = "2";

    public interface CheckCallback {
        void onNotUpdata();

        void onUpdata(String url, String message, boolean force);

        void onUpdataError(Throwable e);
    }

    public static void check(final Context context, final String upgradeUrl, final String nodeId,
                             final CheckCallback callback) {
        // Created on the calling thread but tied to the main looper, so check may be called from
        // any thread and the callback still runs on the main one.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String localVersion = getLocalVersion(context);
                    final JSONObject json = query(upgradeUrl, nodeId, localVersion);
                    // optString gives "" when the key is missing, and compareVersion reads "" as
                    // 0; against a local 1.2 it returns -1, so onNotUpdata is called.
                    final String serverVersion = json.optString("version");
                    Logger.i(TAG, "version local : " + localVersion + ", server : " + serverVersion);
                    if (compareVersion(serverVersion, localVersion) > 0) {
                        String message = json.optString("description");
                        // description wins; msg is used only when description is missing or empty.
                        if (message.length() == 0) {
                            message = json.optString("msg");
                        }
                        final String url = json.optString("url");
                        final String text = message;
                        // optInt gives 0 for a missing key, so only an explicit 1 marks the update
                        // as forced.
                        final boolean force = json.optInt("necessary") == 1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdata(url, text, force);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onNotUpdata();
                            }
                        });
                    }
                } catch (final Exception e) {
                    Logger.e(TAG, "version check failed : " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdataError(e);
                        }
                    });
                }
            }
        }, "UpgradeChecker").start();
    }

    /**
     * GET host/Update/VersionQuery.ashx?data=base64(appname=..&version=..&oid=..&type=2); the
     * reply is base64 JSON, checked for its status by UpgradeResponseParser.
     */
    private static JSONObject query(String upgradeUrl, String nodeId, String localVersion) throws Exception {
        // LinkedHashMap keeps the insertion order appname, version, oid, type for the formatter.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appname", APP_NAME);
        params.put("version", localVersion);
        // A null node id is sent as an empty value instead of being left out.
        params.put("oid", nodeId == null ? "" : nodeId);
        params.put("type", UPDATE_TYPE);
        // Only the scheme and authority of the configured address are kept; its path is replaced
        // by the AddressEnum.UPDATE path.
        String url = hostOf(upgradeUrl) + AddressEnum.UPDATE.path + "?"
                + new UpgradeRequestFormatter().getFormat(params);
        Logger.i(TAG, "request url : " + url);
        HttpResponse response = new HttpExecutor().execute(new HttpGetMethod(url));
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status other than 200, redirects included, becomes a NetException, which check turns
        // into onUpdataError.
        if (statusCode != 200) {
            throw new NetException(ExceptionEnum.ExcNet, "package_info_request_fail");
        }
        return new UpgradeResponseParser().format(response);
    }

    /** scheme://host[:port] of the configured upgrade address. */
    private static String hostOf(String upgradeUrl) {
        String address = upgradeUrl.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        URI uri = URI.create(address);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /** versionName without the trailing channel letter (such as "t" or "m"). */
    private static String getLocalVersion(Context context) throws Exception {
        String version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        // A missing versionName becomes "", which compares as version 0.
        if (version == null) {
            return "";
        }
        int end = version.length();
        // Drops every trailing non-digit: "5.2.1t" and "5.2.1-beta" both become "5.2.1", and a
        // name with no digits becomes "".
        while (end > 0 && !Character.isDigit(version.charAt(end - 1))) {
            end--;
        }
        return version.substring(0, end);
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersion(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        // Walks to the longer length and pads the shorter one with 0: "1.10" vs "1.9" gives 1
        // since 10 > 9, and "1.0" vs "1" gives 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parsePart(pa[i]) : 0;
            long vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        // Takes only the leading digits: "3rc1" is 3 and "rc" is 0. A digit run too long for a
        // long makes parseLong throw NumberFormatException, which check reports as an error.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            digits.append(part.charAt(i));
        }
        return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
    }
}
