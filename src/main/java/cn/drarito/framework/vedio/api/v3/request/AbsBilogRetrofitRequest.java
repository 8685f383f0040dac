/*
 * Sends report data as a JSON POST body to the report domain. The URL still carries the usual
 * query parameters, plus the token, the network type and the local IP, all packed by encodeUrl.
 * request() skips the network entirely when the subclass's getJson() returns nothing. Success is
 * reported through the callback as soon as a reply arrives, without parsing its body.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import com.alibaba.fastjson.JSONObject;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;


import cn.drarito.mobile.tv.utils.StringUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class AbsBilogRetrofitRequest extends AbsRetrofitRequest {

  public Context ctx = null;
  /**
   * Filled on the first setParm call, so the IP lookup runs only once per request object.
   */
  private String ip = null;

  public AbsBilogRetrofitRequest(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  public void onSuccess(JSONObject response) {
    getCallback().success(this);
  }

  @Override
  public String setDomain() {
    return ItvContext.getReportDomain30();
  }

  @Override
  public Map<String, String> setParm() {
    Map<String, String> result = super.setParm();
    result.put("u", ItvContext.getToken());
    result.put("net_type", String.valueOf(NetUtil.getNetType(ctx)));
    if (ip == null)
      ip = NetUtil.getIp();
    // String.valueOf turns a null IP into the text "null" rather than dropping the parameter.
    result.put("local_ip", String.valueOf(ip));
    return result;
  }

  public abstract org.json.JSONObject getJson();

  @Override
  public abstract String setPath();

  @Override
  public void request(RequestCallback aaaRequestCallback) {
    Objects.requireNonNull(ctx, "context is null");
    this.callback = aaaRequestCallback;
    final org.json.JSONObject json = getJson();
    // Having nothing to report counts as success, so callers need not treat empty payloads as a
    // special case.
    if (json == null || json.length() == 0) {
      getCallback().success(this);
    } else {
      String url = buildRequestUrl();
      if (StringUtils.isEmpty(url)) {
        getCallback().failure(this, new UnknownHostException());
      } else {
        try {
          // The header map is empty because the parameters travel in the URL built by
          // buildRequestUrl; only the JSON goes in the body.
          doPOSTRequest(new HashMap<String, String>(), RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString().getBytes("UTF-8")));
        } catch (Exception e) {
          getCallback().failure(this, e);
        }
      }
    }
  }

  @Override
  public String buildRequestUrl() {
    String domain = setDomain();
    Map<String, String> paramsMap = setParm();
    if (paramsMap == null || paramsMap.isEmpty() || StringUtils.isEmpty(domain)) {
      return null;
    }
    //get请求
    String url = domain + setPath();
    return this.encodeUrl(url, paramsMap);
  }

}
