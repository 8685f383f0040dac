/*
 * Builds GET request URLs for the AAA domain. The shared base parameters gain a json format flag,
 * plus the device id when the platform code is "1". The whole set is Base64-packed by encodeUrl
 * and appended to the domain plus the subclass path.
 */
package cn.drarito.framework.vedio.api.v3.request;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public abstract class AbsAaaRequest extends AbsRetrofitRequest {

  @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        Map<String, String> paramsMap = setParm();
        // A null result here makes the base request() report an UnknownHostException instead of
        // sending anything.
        if (paramsMap == null || paramsMap.isEmpty() || StringUtils.isEmpty(domain)) {
            return null;
        }
        //get请求
        String url = domain + setPath();
        return this.encodeUrl(url, paramsMap);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> result = super.setParm();
        if ("1".equals(VideoSdk.getPt()))
            result.put("Devid", VideoSdk.getDevice());
        result.put("rpf", "json");
        return result;
    }

    @Override
    public String setDomain() {
        return ItvContext.getAAADomain();
    }

    @Override
    public abstract String setPath();
}
