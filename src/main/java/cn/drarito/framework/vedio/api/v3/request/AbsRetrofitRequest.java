/*
 * Base for every request: subclasses supply the domain, path and parameters. request() builds a
 * URL whose parameters are Base64-packed into one data field and checks the offline state kept by
 * LocalCache. It then runs the call through Retrofit and RxJava on an IO thread and delivers the
 * result on the Android main thread. onSuccess(ResponseBody) decodes and parses the reply, marks
 * the app's own domains online and stores the text in LocalCache; onFailure marks them offline and
 * falls back to that stored copy. The caller's RequestCallback is kept in a field and reached
 * through getCallback(), which never returns null.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.util.Base64;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import app.util2.UrlUtils;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import cn.drarito.mobile.tv.utils.StringUtils;

import crypto.TripleDesCodec;

public abstract class AbsRetrofitRequest implements IRequest {

  public static final String TAG = "itvapp.Request";

  /**
   * Set by request(); while it is null, callbacks go to a no-op instance through getCallback().
   */
  public RequestCallback callback = null;

  @Override
  public OkHttpClient http() {
    // A null client makes request() fail before any URL is built.
    return VideoSdk.getOkHttpClient();
  }

  public abstract String buildRequestUrl();

  @Override
  public void onFailure(Throwable throwable) {
    Logger.w(TAG, setPath() + " onFailure " + throwable.getMessage());
    // Only the root, AAA and EPG domains change the offline state; failures on any other domain
    // leave it alone.
    if (!StringUtils.isEmpty(setDomain()) && (setDomain().equals(VideoSdk.getRootDomain()) || setDomain().equals(ItvContext.getAAADomain()) || setDomain().equals(ItvContext.getEpgDomain()))) {
      LocalCache.setOffline(true, setPath());
    }

    Logger.i(TAG, "onFailure useLocalData");
    // useLocalData returns false only for the six named paths that are not cache-enabled, so only
    // those reach this failure call. For every other path, useLocalData has already reported
    // either cached data or its own failure.
    if (!useLocalData()) {
      getCallback().failure(this, throwable);
    }
  }

  @Override
  public void onSuccess(ResponseBody raw) {
    JSONObject json = null;
    String response = null;
    try {
      // ResponseBody.string() reads and closes the body, so the body can be read only this once.
      response = raw.string();
      if (!StringUtils.isEmpty(response)) {
        // A reply that does not start with { or [ is treated as Base64 and decoded first.
        response = parseBase64Response(response);

        response=response.replace("\\\\r|\\\\n","<br/>");

        // String.replace is literal here: a backslash followed by n in the JSON text, which is an
        // escaped newline inside a string value, becomes <br/>.
        response=response.replace("\\n","<br/>");
        response=response.replace("\\r","<br/>");
        // OrderedField keeps the object's keys in the order they were received.
        json = JSON.parseObject(response, Feature.OrderedField);
      }
    } catch (Exception e) {
    }
    // An empty body, a decode error and a parse error all end here, and go through onFailure with
    // its offline marking and cache fallback.
    if (json == null) {
      String e = "json format error : " + response;
      onFailure(new IllegalStateException(e));
    } else {
      if (!StringUtils.isEmpty(setDomain()) && (setDomain().equals(VideoSdk.getRootDomain()) || setDomain().equals(ItvContext.getAAADomain()) || setDomain().equals(ItvContext.getEpgDomain()))) {
        LocalCache.setOffline(false, setPath());
      }

      // The cache key must match the one useLocalData builds: path&id, or path&id&date, when the
      // parameters have an id; otherwise path, plus &typeId for view history. Example: path
      // "Detail" with id "42" and no date gives "Detail&42".
      if (LocalCache.isLocalCache(setPath())) {
        String id = setParm().get("id");
        String cacheKey = null;
        if (!StringUtils.isEmpty(id)) {
          cacheKey = setPath() + "&" + id;
          String date = setParm().get("date");
          if (!StringUtils.isEmpty(date)) {
            cacheKey = cacheKey + "&" + date;
          }
        } else {
          cacheKey = setPath();
          if (this instanceof ViewHistoryRetrofitRequest) {
            cacheKey = cacheKey + "&" + ((ViewHistoryRetrofitRequest) this).getTypeId();
          }
        }
        if (LocalCache.getInstance() != null) {
          // The stored text is the decoded, <br/>-substituted reply, so useLocalData can parse it
          // directly.
          LocalCache.getInstance().put(cacheKey, response);
        }
      }

      // Subclasses read the data by overriding onSuccess(JSONObject); the base version does
      // nothing and does not call the callback.
      onSuccess(json);
    }
  }

  @Override
  public void request(RequestCallback callback) {
    this.callback = callback;
    // Failing here still runs onFailure, so the cache fallback applies even without a client.
    if (http() == null) {
      onFailure(new NullPointerException("Http Client is null"));
      return;
    }

    // This first build only validates; doGETRequest calls buildRequestUrl again to get the URL it
    // sends.
    String url = buildRequestUrl();
    if (StringUtils.isEmpty(url)) {
      onFailure(new UnknownHostException("Url is null"));
      return;
    }

    //当不为ServerTime方法时：如果不是ONLINE，先使用缓存返回
    if (!"ServerTime".equals(setPath())) {
      // When the state is neither ONLINE nor OFFLINE, cached data is delivered now and the network
      // request still follows, so the callback can run twice.
      if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
        Logger.i(TAG, "AbsRequest useLocalData");
        useLocalData();
      }
    }

    // When fully OFFLINE, no network call is made for any path but ServerTime; Play also gets an
    // ItvException on top of whatever useLocalData already reported.
    if (!"ServerTime".equals(setPath()) && LocalCache.getOfflineState() == LocalCache.OfflineState.OFFLINE) {
      if ("Play".equals(setPath()) && LocalCache.getOfflineState() == LocalCache.OfflineState.OFFLINE) {
        getCallback().failure(this, ItvException.createException(651, 2, 0));
      }
      return;
    }

    // An invalid URL goes through onFailure, which may mark the domain offline and serve cached
    // data.
    if (!UrlUtils.checkUrlValid(url)) {
      Logger.d(TAG, "===Request===(request url is invalid),url=" + url);
      onFailure(new IllegalStateException("url is invalid"));
    } else {
      doGETRequest();
      Logger.d(TAG, "===Request===" + url);
    }

  }

  /**
   * 暴露给子类调用 doGETRequest方法
   */
  public void doGETRequest() {
      // Each call builds a new Retrofit on setDomain(), and the full URL from buildRequestUrl() is
      // passed to the API method. Subscribing starts the call, and no Disposable is kept, so
      // nothing here can cancel it.
      getRetrofit()
              .create(RequestApi.class)//创建请求相应类型的接口对象
              .getGetData(buildRequestUrl())//创建接口对应的服务端请求对象
              .subscribeOn(Schedulers.io())//在IO线程中执行网络请求
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())//在主线程中出来请求回来的结果
              .subscribe(new Observer<ResponseBody>() {//回调数据

                  @Override
                  public void onSubscribe(Disposable d) {
                  }

                  @Override
                  public void onNext(ResponseBody body) {
                      onSuccess(body);
                  }

                  @Override
                  public void onError(Throwable e) {
                      onFailure(e);
                  }

                  @Override
                  public void onComplete() {

                  }
              });
  }



    /**
     * 暴露给子类调用 doPOSTRequest方法
     */
  public void doPOSTRequest(Map<String, String> headers ,RequestBody body) {
      // Same pipeline as doGETRequest, but it posts the given body and headers;
      // AbsBilogRetrofitRequest sends its JSON through here.
      getRetrofit()
              .create(RequestApi.class)//创建请求相应类型的接口对象
              .getPostData(headers,buildRequestUrl(),body)//创建接口对应的服务端请求对象
              .subscribeOn(Schedulers.io())//在IO线程中执行网络请求
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())//在主线程中出来请求回来的结果
              .subscribe(new Observer<ResponseBody>() {//回调数据

                  @Override
                  public void onSubscribe(Disposable d) {
                  }

                  @Override
                  public void onNext(ResponseBody body) {
                      System.out.println("onNext");
                      onSuccess(body);
                  }

                  @Override
                  public void onError(Throwable e) {
                      onFailure(e);
                  }

                  @Override
                  public void onComplete() {

                  }
              });
  }

  //============================业务方法=====================

  public static String getParamsByMap(Map<String, String> paramsMap) {
    //参数字符串
    if (paramsMap == null) {
      // A null map gives an empty string.
      return "";
    }
    StringBuffer stringBuffer = new StringBuffer();
    // Pairs come in the map's iteration order, which is not insertion order for the HashMap from
    // setParm. Values are joined as they are; encodeUrl Base64-encodes the whole string
    // afterwards.
    for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
      stringBuffer.append(entry.getKey())
              .append("=")
              .append(entry.getValue())
              .append("&");
    }
    String parmStr = stringBuffer.toString();
    int length = parmStr.length();
    // Drops the trailing & left by the loop; an empty map gives an empty string.
    if (parmStr.endsWith("&")) {
      parmStr = parmStr.substring(0, length - 1);
    }
    return parmStr;
  }


  /**
   * 通过渠道map获取渠道的get请求参数的拼接字符串
   */
  public static String getUrlParamsByMap(String url, Map<String, String> paramsMap) {
    // With null parameters the URL is returned untouched.
    if (paramsMap == null) {
      return url;
    }
    //参数字符串
    StringBuffer stringBuffer = new StringBuffer(url);
    // A ? is added only when the URL has none.
    if (!url.contains("?")) {
      stringBuffer.append("?");
    }
    for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
      stringBuffer.append(entry.getKey())
              .append("=")
              .append(entry.getValue())
              .append("&");
    }
    String parmStr = stringBuffer.toString();
    int length = parmStr.length();
    if (parmStr.endsWith("&")) {
      parmStr = parmStr.substring(0, length - 1);
    }
    return parmStr;
  }

  @Override
  public abstract String setDomain();

  @Override
  public abstract String setPath();

  @Override
  public Map<String, String> setParm() {
    // A fresh HashMap is built on each call, so subclasses can add to it and encodeUrl can remove
    // from it without affecting later calls.
    HashMap<String, String> result = new HashMap<>();
    result.put("tz", VideoSdk.getTimeZoneOffset());
    result.put("lg", VideoSdk.getLanguage());
    result.put("version", VideoSdk.getVersionName());
    result.put("pt", VideoSdk.getPt());
    result.put("dt", VideoSdk.getDeviceType());
    result.put("identity", VideoSdk.getIdentityCode());
    result.put("nat", String.valueOf(VideoSdk.netAreaType));
    result.put("ul", String.valueOf(VideoSdk.userLevel));
    String nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
    // oid and checkkey are sent only when they are configured.
    if (!StringUtils.isEmpty(nodeId)) {
      result.put("oid", nodeId);
    }
    String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
    if (!StringUtils.isEmpty(checkKey)) {
      result.put("checkkey", checkKey);
    }
    result.put("ukey", TripleDesCodec.createOrderToken(VideoSdk.getDevice(),
            ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null));
    return result;
  }

  private void sendRequest(String url) {
    // This checks only the url argument; doGETRequest builds its own URL through buildRequestUrl.
    if (!UrlUtils.checkUrlValid(url)) {
      onFailure(new IllegalStateException("url is invalid"));
      return;
    }

    // 发送请求
    doGETRequest();
  }

  public void onSuccess(JSONObject json) {
  }

  /**
   * 编码请求的地址
   */
  public final String encodeUrl(String url, Map<String, String> params) {
    // checkkey is taken out before packing and added back beside data, so it stays readable while
    // every other pair is hidden. Example: {a=1, checkkey=k} gives url?data=<Base64 of
    // "a=1">&checkkey=k. If an exception occurs, whatever params holds at that moment is appended
    // as it is.
    String parmStr;

    try {
      // remove() changes the caller's map, which here is the fresh one returned by setParm.
      String checkKey = params.remove("checkkey");
      parmStr = getParamsByMap(params);
      Logger.debugOnly("itvapp", "url=" + url + "|||||parmStr=" + parmStr);
      parmStr = parmStr.replace("\r", "").replace("\n", "").trim();
      params = new HashMap<>();
      // Base64.DEFAULT inserts line breaks, which is why they are stripped again afterwards.
      params.put("data", Base64.encodeToString(parmStr.getBytes("UTF-8"), Base64.DEFAULT).replace("\r", "").replace("\n", "").trim());
      if (!StringUtils.isEmpty(checkKey)) {
        params.put("checkkey", checkKey);
      }
    } catch (Exception e) {
      Logger.e(AbsRetrofitRequest.class.getSimpleName(), e.getMessage(), e);
    }
    return getUrlParamsByMap(url, params);
  }

  public String parseBase64Response(String response) {
    if (StringUtils.isEmpty(response)) {
      return response;
    }
    // Text that already looks like a JSON object or array passes through unchanged, and so does
    // text whose decode throws.
    if (!response.startsWith("{") && !response.startsWith("[")) {
      try {
        response = new String(Base64.decode(response, Base64.DEFAULT), "UTF-8");
      } catch (Exception e) {
      }
    }
    return response;
  }

  /**
   * A shared no-op callback, so callers of getCallback never need a null check.
   */
  private static final RequestCallback emptyCallback = new RequestCallback() {
    @Override
    public void success(final IRequest request) {
    }

    @Override
    public void failure(final IRequest request, final Throwable throwable) {
    }
  };

  public RequestCallback getCallback() {
    if (callback == null) {
      return emptyCallback;
    }
    return callback;
  }

  /**
   * 发送http POST请求
   *
   * @param params 请求参数
   */
  public void doPOSTRequest(Map<String, String> params) {
      // Posts params as a map, using the same threading and callbacks as the other doPOSTRequest.
      getRetrofit()
              .create(RequestApi.class)//创建请求相应类型的接口对象
              .getPostData(buildRequestUrl(),params)//创建接口对应的服务端请求对象
              .subscribeOn(Schedulers.io())//在IO线程中执行网络请求
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())//在主线程中出来请求回来的结果
              .subscribe(new Observer<ResponseBody>() {//回调数据

                  @Override
                  public void onSubscribe(Disposable d) {
                  }

                  @Override
                  public void onNext(ResponseBody body) {
                      System.out.println("onNext");
                      onSuccess(body);
                  }

                  @Override
                  public void onError(Throwable e) {
                      onFailure(e);
                  }

                  @Override
                  public void onComplete() {

                  }
              });
  }

  /**
   * 断网时读缓存
   */
  public boolean useLocalData() {
    Logger.i(TAG, "useLocalData start");
    // Returns true when the callback has already been told something (a cached success or a
    // failure), and false when nothing was done.
    if (LocalCache.getInstance() != null && LocalCache.isLocalCache(setPath())) {
      String id = setParm().get("id");
      String cacheKey = null;
      if (!StringUtils.isEmpty(id)) {
        cacheKey = setPath() + "&" + id;
        String date = setParm().get("date");
        if (!StringUtils.isEmpty(date)) {
          cacheKey = cacheKey + "&" + date;
        }
      } else {
        cacheKey = setPath();
        if (this instanceof ViewHistoryRetrofitRequest) {
          cacheKey = cacheKey + "&" + ((ViewHistoryRetrofitRequest) this).getTypeId();
        }
      }
      // The key is built exactly as in onSuccess(ResponseBody), so a stored reply is found again.
      String responseStr = LocalCache.getInstance().get(cacheKey);
      JSONObject responseJson = null;
      try {
        if (!StringUtils.isEmpty(responseStr)) {
          Logger.i(TAG, "use offline cache!");
          responseJson = JSON.parseObject(responseStr);
        }
      } catch (Exception e) {
      }

      if (responseJson != null) {
        Logger.i(TAG, "useLocalData onSuccess");
        onSuccess(responseJson);
      } else {
        Logger.i(TAG, "useLocalData failure");
        // The path is cache-enabled but nothing parsable is stored, so a failure is reported.
        getCallback().failure(this, new Exception("no cache or online"));
      }

      return true;
    } else if (!"HUserCenterController.ashx".equals(setPath())
            && !"HAuthenticate.ashx".equals(setPath())
            && !"Config".equals(setPath())
            && !"HLoginStatusHeartbeat.ashx".equals(setPath())
            && !"Play".equals(setPath())
            && !"ModelAuthenticate.ashx".equals(setPath())
    ) {
      // Reached for every path that is neither cache-enabled nor one of the six named above; those
      // six return false, so onFailure reports the real error instead.
      Logger.i(TAG, "useLocalData failure 2");
      getCallback().failure(this, new Exception("not offline agreement!"));
      return true;
    }
    return false;
  }

  public Retrofit getRetrofit() {
    // Retrofit rejects a base URL whose path does not end in /, so setDomain must return one that
    // does.
    return new Retrofit.Builder()
            .baseUrl(setDomain())
            .client(http())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

  }

  public Retrofit getThirdPartRetrofit() {
    // The base is the scheme and host of buildRequestUrl(), resolved to /, so it works for
    // whatever host that URL names.
    return new Retrofit.Builder()
            .baseUrl(HttpUrl.get(buildRequestUrl()).resolve("/"))
            .client(http())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();
  }

}
