/*
 * Sends a POST request to the AAA server with a body built by a subclass, and hands the response
 * text back to that subclass. request() builds a Retrofit instance whose base URL is setDomain()
 * and whose client is the SDK-wide OkHttpClient. It posts getRequestBody() to buildRequestUrl(),
 * runs the call on the IO scheduler and delivers results on the Android main thread. A response
 * body is read to a string and passed to onSuccess(String), which subclasses override to parse it,
 * while errors go to onFailure. The callback stored by request(callback) is read back by those
 * hooks through getCallback().
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;

import crypto.TripleDesCodec;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * AAA XML 请求器的基层
 */
public abstract class AbsAaaXmlRequest implements IRequest {

    /**
     * Set by request(callback) and null until then; while it is null, getCallback() returns the
     * no-op callback below.
     */
    private RequestCallback callback = null;
    /**
     * Shared no-op callback, so subclasses can report results without a null check when request()
     * was called without a callback.
     */
    private static final RequestCallback emptyCallback = new RequestCallback() {
        @Override
        public void success(IRequest request) {
        }

        @Override
        public void failure(IRequest request, Throwable e) {
        }
    };

    public abstract RequestBody getRequestBody();

	/**
	 * The full URL is domain plus path, with the map from setParm() appended by
	 * AbsRetrofitRequest.getUrlParamsByMap. setParm() is called anew on each call, so the
	 * parameters are rebuilt every time.
	 */
	public String buildRequestUrl() {

		String url = setDomain() + setPath();
		Map<String, String> m = setParm();

		String s =  AbsRetrofitRequest.getUrlParamsByMap(url,m);

		return s;
	}

	@Override
	public abstract String setPath() ;

	public RequestCallback getCallback() {

		if(callback == null){
			return emptyCallback;
		}
		return callback;

	}

	public int getErrorHeader() {

		return 3;
	}

	/**
	 * A new Retrofit is built for every request. The base URL is only the domain, because
	 * request() passes the full URL to the API method.
	 */
	public Retrofit getRetrofit() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(setDomain())
				.client(http())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();
		return retrofit;
	}



	/**
	 * 获取默认的 OkHttpClient
	 */
	@Override
	public OkHttpClient http() {
		return VideoSdk.getOkHttpClient();

	}


 	public void onSuccess(String requestXml) {

	}
	@Override
	public void onSuccess(ResponseBody  responseBody) {
		// If reading the body throws, the trace is printed and onSuccess(String) is called with
		// null.
		String body = null;
		try {
			body = responseBody.string();
		} catch (IOException e) {
			e.printStackTrace();
		}
		onSuccess(body);
	}
	@Override
	public void request(final RequestCallback callback) {
		// The callback must be stored before request() runs, because the response hooks fetch it
		// through getCallback().
		this.callback = callback;
		this.request();
	}


    @Override
    public String  setDomain() {

		String aaaDomain = ItvContext.getAAADomain();

        return aaaDomain;

	}

	@Override
	public Map<String, String> setParm() {

		Map<String,String> m = new HashMap<String, String>();

		//aaa服务器通用公参
		m.put("identity", VideoSdk.getIdentityCode());
		m.put("tz", VideoSdk.getTimeZoneOffset());
		m.put("lg", VideoSdk.getLanguage());
        m.put("version",VideoSdk.getVersionName());
		m.put("pt", VideoSdk.getPt());
		m.put("dt", VideoSdk.getDeviceType());

		// The device id is added only when the platform type is "1".
		if("1".equals(VideoSdk.getPt())){
			m.put("Devid",VideoSdk.getDevice());
		}

		// Node id and check key are optional: each is sent only when the context holds a non-empty
		// value for it.
		String oId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
		if (! StringUtils.isEmpty(oId)) {
			m.put("oid", oId);
		}

		String key = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
		if(!StringUtils.isEmpty(key)){
			m.put("checkkey",key);
		}
		// ukey is derived through TripleDesCodec from the device id and the stored user id, and it
		// is added on every call.
		String ukey = TripleDesCodec.createOrderToken(VideoSdk.getDevice(),
				ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),null);
		m.put("ukey",ukey);

		return m;
	}

	public void request() {

		//初始化默认Retrofit
		Retrofit retrofit  = getRetrofit();
		//创建 网络请求接口 实例
		RequestApi requestApi = retrofit.create(RequestApi.class);
		//对 发送请求 进行封装
		Observable<ResponseBody> observable = requestApi.getPostData(buildRequestUrl(), getRequestBody());
		// onNext forwards the body to onSuccess(ResponseBody), and onError forwards the error to
		// onFailure, both on the main thread.
		observable.subscribeOn(Schedulers.io())               //在IO线程进行网络请求
				.unsubscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()) //回到主线程 处理请求结果
				.subscribe(new Observer<ResponseBody>(){

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(ResponseBody body) {
						AbsAaaXmlRequest.this.onSuccess(body);
					}

					@Override
					public void onError(Throwable e) {
						AbsAaaXmlRequest.this.onFailure(e);
					}

					@Override
					public void onComplete() {

					}

				});

	}

}
