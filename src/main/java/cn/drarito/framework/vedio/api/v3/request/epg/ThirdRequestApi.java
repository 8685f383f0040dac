package cn.drarito.framework.vedio.api.v3.request.epg;

import io.reactivex.z_2;

import nf.f_2;
import nf.x_2;

import okhttp3.ResponseBody;

public interface ThirdRequestApi {
    @f_2
    z_2 requestThirdUrl(@x_2 String api);

    @f_2
    z_2<ResponseBody> getGetData(@x_2 String api);
}
