/*
 * Keeps the latest viewing position in static fields and mirrors it to preferences as id|position.
 * A later restoreReportData call sends that stored value as a view-history add request and then
 * replaces it with the current in-memory record.
 */
package app.report;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;

import app.dialog.AppPreferences;
import cn.drarito.mobile.tv.utils.StringUtils;

public class HistoryReporter {

    public static final String TAG = "itvapp.report";

    /**
     * Starts empty so the equals check in addHistory needs no null test; empty ids are rejected
     * before they reach it.
     */
    private static String lastId = "";
    private static int lastPosition = 0;

    private static final String ADD_HISTORY_KEY = "add_history";

    public static void addHistory(Context context, String videoId, int position) {
        if (StringUtils.isEmpty(videoId) || context == null) {
            return;
        }
        //播放的视频id发生变化时记录
        if (!lastId.equals(videoId)) {
            lastId = videoId;
            lastPosition = position;
            AppPreferences.getInstance(context).saveStringSP(ADD_HISTORY_KEY, lastId + "|" + lastPosition);
        }
        // Saves again only when the position has fallen by ten or more since the last save: from
        // 100, a position of 85 is saved and 105 is not.
        if (lastPosition - position >= 10) {
            lastPosition = position;
            AppPreferences.getInstance(context).saveStringSP(ADD_HISTORY_KEY, lastId + "|" + lastPosition);
        }
    }

    public static void clearHistory(Context context) {
        AppPreferences.getInstance(context).saveStringSP(ADD_HISTORY_KEY, "");
    }

    public static void restoreReportData(Context context) {
        String lastData = AppPreferences.getInstance(context).getStringSP(ADD_HISTORY_KEY, "");
        if (!StringUtils.isEmpty(lastData)) {
            try {
                // split takes a regex, so the pipe is escaped. A value without a second part, or
                // with a non-number there, throws and is caught below, and the stored value stays
                // as it was.
                String[] parm = lastData.split("\\|");

                String id = parm[0];

                VedioDetailInfo vedio = new VedioDetailInfo();
                vedio.setId(id);

                int position = Integer.parseInt(parm[1]);

                ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(UserAction.ADD, null, vedio, position);
                request.request(null);
                //上报后用当前记录覆盖
                AppPreferences.getInstance(context).saveStringSP(ADD_HISTORY_KEY, StringUtils.isEmpty(lastId) ? "" : lastId + "|" + lastPosition);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
