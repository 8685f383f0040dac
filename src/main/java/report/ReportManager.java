/*
 * Keeps a single instance. report() builds the parameter map, lets ReportRequest turn it into a
 * URL, puts the configured report domain in place of ReportRequest.DOMAIN, and sends an
 * asynchronous GET on the SDK's shared OkHttp client. The call returns at once. A failure is only
 * logged, and a response is closed without being read.
 */
package report;

import java.util.HashMap;
import java.util.Map;

import app.report.ReportRequest;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.mobile.tv.utils.StringUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports a click on a home hot link to the report server, in the same GET form as the download reports
 * (ReportRequest with the report domain put in place of its placeholder).
 */
public class ReportManager {
    private static final String TAG = "itvapp.report";
    private static ReportManager instance;

    private ReportManager() {
    }

    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    public void report(HotLinkInfo info) {
        String reportDomain = ItvContext.getReportDomain();
        // With no item or an empty report domain, nothing is sent.
        if (info == null || StringUtils.isEmpty(reportDomain)) {
            return;
        }
        Map<String, String> parms = new HashMap<>();
        parms.put("action", "hotlink");
        parms.put("id", info.getValue());
        parms.put("name", info.getName());
        // The entry type goes as its numeric value, or as an empty string when it is null.
        parms.put("et", info.getEntryType() == null ? "" : String.valueOf(info.getEntryType().getValue()));
        // String.replace swaps every occurrence of the placeholder, not only the first.
        String url = new ReportRequest(parms).buildRequestUrl().replace(ReportRequest.DOMAIN, reportDomain);
        VideoSdk.getOkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                Logger.w(TAG, "hot link report failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection. Its status and body are ignored.
                response.close();
            }
        });
    }
}
