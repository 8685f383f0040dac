/*
 * Sends a POST request with a User-Agent header of "android". It attaches a body streamed from the
 * RequestFormat's payload when one is produced. The response goes straight to the ResponseFormat,
 * and a null result counts as failure. NetException and BisException pass through unchanged, while
 * any other exception is wrapped in a NetException that keeps it as the cause.
 */
package app.http;

import android.text.TextUtils;

import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.NetException;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.InputStream;
import java.util.Map;

import request.RequestHandler;

import format.RequestFormat;
import format.ResponseFormat;

import cz.msebera.android.httpclient.client.methods.HttpPost;

import update.UpdateManager;

public class HttpPostRequester implements RequestHandler {

    /**
     * 发起网络请求
     *
     * @param requestFormat  requestFormat
     * @param responseFormat responseFormat
     * @param host           host
     * @param params         params
     * @throws NetException  NetException
     * @throws BisException  BisException
     * @return T
     */
    @Override
    public <T> T request(RequestFormat requestFormat, ResponseFormat responseFormat,
                         String host, Map<String, String> params) throws NetException, BisException {
        if (requestFormat == null || responseFormat == null)
            throw new NetException("Format Of JsonRequest Or JsonResponse Is Null");
        if (TextUtils.isEmpty(host))
            throw new NetException("Unknown Host");
        try {
            HttpPost httpPost = new HttpPost(host);
            httpPost.setHeader("User-Agent", "android");
            // A body is attached only when params, the payload and its stream are non-null and the
            // length is positive; otherwise the POST is sent with no entity.
            if (params != null) {
                RequestFormat.StreamPayload payload = requestFormat.inputStreamFormat(params);
                if (payload != null) {
                    InputStream in = payload.inputStream;
                    long len = payload.length;
                    if (in != null && len > 0) {
                        InputStreamEntity entity = new InputStreamEntity(in, len);
                        httpPost.setEntity(entity);
                    }
                }
            }
            // No status code check happens here, so the formatter receives the response whatever
            // its status.
            HttpResponse response = UpdateManager.httpClientFactory.getHttpClient().execute(httpPost);
            final T httpResponse = responseFormat.format(response);
            if (httpResponse == null) {
                throw new NetException("网络请求失败");
            }
            return httpResponse;
        } catch (NetException | BisException e) {
            throw e;
        } catch (Exception e) {
            // Wrapped with the original as cause, keeping its message and stack trace for callers.
            NetException netException = new NetException(e.getMessage());
            netException.initCause(e);
            throw netException;
        }
    }
}
