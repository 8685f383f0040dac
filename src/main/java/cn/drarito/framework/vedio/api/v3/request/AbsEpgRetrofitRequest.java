/*
 * Builds GET request URLs for the EPG domain. It inserts "api/" between the domain and the
 * subclass path, and adds the user token and the multicast, encryption, HTTPS and COD flags to the
 * shared parameters. The code field is 0 until the failure path runs, after which it holds 999.
 */
package cn.drarito.framework.vedio.api.v3.request;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public abstract class AbsEpgRetrofitRequest extends AbsRetrofitRequest {

  public int code = 0;

  @Override
  public void onFailure(Throwable throwable) {
    super.onFailure(throwable);
    // This is set after super.onFailure, so the callback may already have run while code was still
    // 0.
    code = 999;
  }

  @Override
  public Map<String, String> setParm() {
    Map<String, String> result = super.setParm();
    result.put("mc", String.valueOf(VideoSdk.getSupportMulticast()));
    result.put("u", ItvContext.getToken());
    result.put("ec", VideoSdk.isEncryptVedio() ? "1" : "0");
    result.put("hs", String.valueOf(VideoSdk.getSupportHttps()));
    result.put("cc", VideoSdk.isCODVideo() ? "1" : "0");
    return result;
  }

  @Override
  public String buildRequestUrl() {
    String domain = setDomain();
    Map<String, String> paramsMap = setParm();
    if (paramsMap == null || paramsMap.isEmpty() || StringUtils.isEmpty(domain)) {
      return null;
    }
    //get请求
    String url = domain + "api/" + setPath();
    return this.encodeUrl(url, paramsMap);
  }

  @Override
  public String setDomain() {
    return ItvContext.getEpgDomain();
  }

  @Override
  public abstract String setPath();

  public void onFailure(Throwable t, String errorMessage) {

  }

  public int getErrorHeader() {
    return 2;
  }

}
