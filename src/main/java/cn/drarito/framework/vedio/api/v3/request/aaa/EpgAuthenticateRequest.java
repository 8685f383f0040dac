/*
 * Asks the AAA server, through EpgBatchAuthenticate.ashx, whether the user may play a program, and
 * exposes the answer through isAuthPlay(). setParm() adds the stored user token, the client IP,
 * the default play type and net area type "1" to the parent's parameters. onSuccess reads the
 * first authentication result and then calls success, leaving the verdict to the flag.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class EpgAuthenticateRequest extends AbsAaaRequest {

    private String programId;
    private boolean isAuthPlay = false;

    public EpgAuthenticateRequest(String programId) {
        this.programId = programId;
    }

    @Override
    public String setPath() {
        return "EpgBatchAuthenticate.ashx";
    }

    @Override
    public String setDomain() {
        return super.setDomain();
    }

    @Override
    public Map<String, String> setParm() {

        Map<String, String> xmlVariables = super.setParm();

        xmlVariables.put("UserToken", ItvContext.getParm("cn.drarito.api.config.auth.USER_TOKEN"));
        xmlVariables.put("programIds", programId);
        xmlVariables.put("clientIp", ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
        xmlVariables.put("playtype", String.valueOf(PlayUrl.PlayKindType.DEFAULT.value));
        xmlVariables.put("netareatype", "1");

        return xmlVariables;
    }

    public boolean isAuthPlay() {
        return isAuthPlay;
    }

    @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        Map<String, String> xmlVariables = setParm();
        // Returns null when the domain is empty or no parameters were produced. Otherwise
        // setDomain() and setParm() are called again to build the URL.
        if (xmlVariables == null || xmlVariables.isEmpty() || StringUtils.isEmpty(domain)) {
            return null;
        }
        return AbsRetrofitRequest.getUrlParamsByMap(setDomain() + setPath(), setParm());
    }

    @Override
    public void	onSuccess(JSONObject data ) {
        // Only the first entry of AuthResultList is read; an absent or empty list yields false.
        JSONArray resultList = data.getJSONArray("AuthResultList");
        if (resultList != null && resultList.size() > 0) {
            JSONObject result = resultList.getJSONObject(0);
            isAuthPlay = result.getBoolean("Result");
        } else {
            isAuthPlay = false;
        }
        getCallback().success(this);
    }

}
