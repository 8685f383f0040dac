/*
 * Declares the Retrofit endpoints used to send the EPG requests. Every call takes a full URL
 * through @Url and returns the raw ResponseBody as an RxJava Observable. The POST overloads send
 * either a form-field map or a prebuilt RequestBody, optionally with extra headers from a map. GET
 * carries no parameters, so any query must already be in the URL.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface RequestApi {
    @POST
    Observable<ResponseBody> getPostData(@Url() String url, @FieldMap Map<String,String> param);
    @POST
    Observable<ResponseBody> getPostData(@HeaderMap Map<String,String> header, @Url() String url, @FieldMap Map<String,String> param);
    @GET
    Observable<ResponseBody> getGetData(@Url() String url);

    @POST
    Observable<ResponseBody> getPostData(@Url() String url, @Body RequestBody book);
    @POST
    Observable<ResponseBody> getPostData(@HeaderMap Map<String,String> header,@Url() String url, @Body RequestBody book);
}
