/*
 * Sends a GET request for update information. It builds the URL from a path plus a query string
 * produced by the RequestFormat, then runs it on the HttpClient from UpdateManager's factory. Only
 * a 200 status is accepted. The raw response is then handed to the ResponseFormat, whose generic
 * result is returned. Missing formats, an empty path, transport failures and non-200 statuses all
 * surface as NetException.
 */
package app.http;

import android.text.TextUtils;

import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.NetException;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;

import java.util.Map;

import cn.drarito.framework.base.util.Logger;

import request.RequestHandler;

import format.RequestFormat;
import format.ResponseFormat;

import cz.msebera.android.httpclient.client.methods.HttpGet;

import update.UpdateManager;

public class HttpGetRequester implements RequestHandler {

    private static final String TAG = "itvUpgrade";

    /**
     * 网络请求
     *
     * @param requestFormat  requestFormat
     * @param responseFormat responseFormat
     * @param path           host
     * @param params         params
     * @throws NetException  NetException
     * @throws BisException  BisException
     * @return T
     */
    @Override
    public <T> T request(RequestFormat requestFormat, ResponseFormat responseFormat,
                         String path, Map<String, String> params) throws NetException, BisException {
        if (requestFormat == null || responseFormat == null)
            throw new NetException("Format Of JsonRequest Or JsonResponse Is Null");
        if (TextUtils.isEmpty(path))
            throw new NetException("Unknown Host");
        path = path + "?" + requestFormat.getFormat(params);
        Logger.i(TAG, "request url : " + path);

        HttpGet httpGet = new HttpGet(path);
        // The client comes from the shared factory, so its settings are configured outside this
        // method.
        HttpClient httpClient = UpdateManager.httpClientFactory.getHttpClient();
        HttpResponse httpResponse = null;
        int statusCode;
        try {
            httpResponse = httpClient.execute(httpGet);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.i(TAG, "http response status code : " + String.valueOf(statusCode));
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetException(ExceptionEnum.ExcNet, "package_info_request_fail");
        }
        // Only exactly 200 passes; for example 204 or a 302 redirect left unfollowed by the client
        // is rejected.
        if (statusCode != 200)
            throw new NetException(ExceptionEnum.ExcNet, "package_info_request_fail");
        // Parsing and any BisException are left to the response formatter.
        return responseFormat.format(httpResponse);
    }

}
