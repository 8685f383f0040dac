/*
 * Fetches a given HE URL with a GET request and keeps the MSISDN field of the JSON reply. The URL
 * passed to the constructor is used as the whole request address: setDomain() returns it,
 * setPath() is empty, and buildRequestUrl() adds no parameters. request() goes through
 * AbsRetrofitRequest's third-party Retrofit and ThirdRequestApi, runs on the IO scheduler, and
 * delivers onSuccess or onFailure on the Android main thread. The value is then read with
 * getMsisdn().
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ThirdRequestApi;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 类描述：(请求 HE 地址并读取 MSISDN)
 */

public class GetHERequest extends AbsRetrofitRequest{

    private String url = null;
    private String msisdn;

    public GetHERequest(String url){
        this.url = url;
    }

    @Override
    public String buildRequestUrl() {
        // Parameters from setParm() are not appended; the URL is requested exactly as given.
        return setDomain();
    }

    @Override
    public void request(final RequestCallback callback) {
        Retrofit retrofit = getThirdPartRetrofit();
        final ThirdRequestApi requestApi = retrofit.create(ThirdRequestApi.class);
        Observable<ResponseBody> observable = requestApi.getGetData(buildRequestUrl());
        observable.subscribeOn(Schedulers.io())               //在IO线程进行网络请求
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) //回到主线程 处理请求结果
                .subscribe(new Observer<ResponseBody>(){

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(ResponseBody data) {
                        GetHERequest.this.onSuccess(data);

                    }

                    @Override
                    public void onError(Throwable e) {

                        GetHERequest.this.onFailure(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public String setPath() {
        return "";
    }

    @Override
    public String setDomain() {
        return url;
    }

    @Override
    public  Map<String, String> setParm() {
        return super.setParm();
    }

    /**
     * Delegates to the parent first. With null data, msisdn keeps its previous value; otherwise it
     * becomes the MSISDN field, or null if that field is absent.
     */
    @Override
    public void onSuccess(JSONObject data) {
        super.onSuccess(data);
        if (data == null) {
            return;
        }

        msisdn = data.getString("MSISDN");

    }

    public String getMsisdn() {
        return msisdn;
    }

}
