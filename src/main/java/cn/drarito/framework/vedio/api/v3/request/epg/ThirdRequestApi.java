/*
 * Retrofit interface with two GET calls that each take a full URL at call time and emit the raw
 * response body as an RxJava Observable.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

public interface ThirdRequestApi {
    @GET
    Observable<ResponseBody> requestThirdUrl(@Url String api);

    @GET
    Observable<ResponseBody> getGetData(@Url String api);
}
