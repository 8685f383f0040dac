/*
 * Sends one fire-and-forget GET to an advert's logUrl to record an action, and is meant to run off
 * the main thread. The query adds the action's enum name, aid, lid and the uid from
 * AdvertsManager. Failures and non-200 replies are only logged, never retried.
 */
package advert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.drarito.client.adverts.manager.LogActionEnum;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 广告日志上报：GET advert.getLogUrl()，附带 action、aid、lid、uid 参数。
 */
public class AdvertLogReporter implements Runnable {

    private final Context context;
    private final Advert advert;
    private final LogActionEnum action;

    public AdvertLogReporter(Context context, Advert advert, LogActionEnum action) {
        // Keeping the application context means a pending report does not hold on to an Activity.
        // The given context is used only when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.advert = advert;
        this.action = action;
    }

    @Override
    public void run() {
        // Nothing is sent without an advert, an action and a non-empty log URL.
        if (advert == null || action == null || TextUtils.isEmpty(advert.getLogUrl())) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            String url = Uri.parse(advert.getLogUrl()).buildUpon()
                    .appendQueryParameter("action", action.name())
                    .appendQueryParameter("aid", String.valueOf(advert.getAid()))
                    .appendQueryParameter("lid", String.valueOf(advert.getLid()))
                    .appendQueryParameter("uid", AdvertsManager.getInstance().getUid(context))
                    .build().toString();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
            // getResponseCode makes the request go out; the response body is never read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d("itvapp", "advert log " + action + " response " + code);
            }
        } catch (Exception ex) {
            Log.d("itvapp", "advert log " + action + " failed " + ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
