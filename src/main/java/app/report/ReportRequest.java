/*
 * Report request that points at a fixed placeholder domain and the path playaction and merges
 * caller parameters over the base request's parameters; ReportSubmitter swaps that domain for the
 * real one before sending.
 */
package app.report;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.util.Map;

public class ReportRequest extends AbsEpgRetrofitRequest {

    public static final String DOMAIN = "http://download.report";

    public Map<String, String> params = null;

    public ReportRequest(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String setPath() {
        return "playaction";
    }

    @Override
    public String setDomain() {
        return DOMAIN;
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        // putAll lets caller values replace base values that share the same key.
        if (params != null && params.size() > 0) {
            parm.putAll(params);
        }
        return parm;
    }

    @Override
    public void onFailure(Throwable e, String errorMsg) {

    }
}
