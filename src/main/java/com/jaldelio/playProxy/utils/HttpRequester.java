/*
 * Performs HTTP GET and POST requests with retries, optional host-to-IP substitution and CDN URL
 * switching, returning a FetchResult. Every public helper goes through executeRequest; text
 * helpers read the whole body there, while getStream returns an open stream. Connections sit in a
 * shared list under connectionLock while connecting and while a body is read, so cancelAll on
 * another thread can disconnect them. A status of 400 or more ends the request at once; other
 * failures are retried.
 */
package com.jaldelio.playProxy.utils;

import android.net.Uri;

import app.m3u8.FetchResult;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.exception.CodeException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpRequester {
    private static final Object connectionLock = new Object();
    private static List<HttpURLConnection> activeConnections = new ArrayList<>();

    /**
     * TLS context built once with the default key and trust managers; HTTPS connections use it
     * unless PlayProxyConfig.isCompressed is set.
     */
    private static SSLContext sslContext;
    static {
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        }
        catch (Exception e) {
            LogUtils.debug("m3u8", "init ssl context failure: " + e.toString());
        }
    }

    public class HttpMethod {
        public static final String GET = "GET";
        public static final String POST = "POST";
    }

    /**
     * Makes up to retry+1 attempts: retry 2 gives attempts i=0,1,2, and a negative retry still
     * gives one. i only advances in the generic catch, so success leaves by break and a 4xx/5xx
     * status leaves by CodeException. isText reads the full body into data and url before
     * returning.
     */
    private static FetchResult executeRequest(String method, String url, String parameters, int timeOut, int retry, int start, boolean isText) throws Exception {
        // hostUrl keeps this host-based form, so a later CDN switch starts from it rather than
        // from a URL whose host was replaced by an IP.
        url = PlayProxyConfig.getSwitchedUrl(url, false);
        LogUtils.debug("m3u8", String.format(Locale.US, "requesting url: %s, method: %s, start: %d", url, method, start));
        // 仅对域名转IP
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String ip = DnsCache.getIp(host);
        String hostUrl = url;
        if (!CommonUtils.isNullOrEmpty(ip)) {
            url = url.replaceFirst(host, ip);
            LogUtils.debug("m3u8", String.format(Locale.US, "ip url: %s, host: %s", url, host));
        }
        HttpURLConnection connection = null;
        InputStream is = null;
        byte[] responseData = null;
        int code = 0;
        int length = 0;
        if (retry < 0) {
            retry = 0;
        }
        retry += 1;
        FetchResult result = new FetchResult();
        for (int i = 0; i < retry; ) {
            try {
                // Each attempt opens a fresh connection, wrapped by
                // FirebasePerfUrlConnection.instrument, and registers it so cancelAll can abort it
                // while connecting.
                connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                synchronized (connectionLock) {
                    activeConnections.add(connection);
                }
                // Only with isCompressed false is the shared TLS socket factory applied; otherwise
                // the connection keeps its default factory.
                if (connection instanceof HttpsURLConnection && !PlayProxyConfig.isCompressed) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                }
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeOut);
                connection.setReadTimeout(timeOut);
                connection.setInstanceFollowRedirects(true);
                connection.addRequestProperty("User-Agent", PlayProxyConfig.appName);
                if (!CommonUtils.isNullOrEmpty(ip)) {
                    connection.addRequestProperty("HOST", host);
                }
                // The path comes from the URL as first parsed, so a switched URL keeps the same
                // gzip decision; /live/index.M3U8 also matches after lowercasing.
                String lowerPath = uri.getPath().toLowerCase();
                if (lowerPath.endsWith(".m3u8")) {
                    connection.addRequestProperty("Accept-Encoding", "gzip");
                }
                if (start > 0) {
                    // For start 1024 this sends "Range: bytes=1024-", asking for everything from
                    // that offset; 0 or less sends no Range.
                    connection.addRequestProperty("Range", "bytes=" + String.valueOf(start) + "-");
                }
                // POST请求，初始化请求参数
                if (method == HttpMethod.POST) {
                    // parameters must be non-null here; its bytes form the whole body, and the
                    // output stream is closed before the response code is read.
                    connection.setDoOutput(true);
                    byte[] buffer = parameters.getBytes();
                    connection.getOutputStream().write(buffer, 0, buffer.length);
                    connection.getOutputStream().flush();
                    connection.getOutputStream().close();
                }
                else {
                    connection.setDoOutput(false);
                }
                // connect
                code = connection.getResponseCode();
                // success is true only when the final URL after followed redirects differs,
                // ignoring case, from the URL requested.
                result.success = !url.equalsIgnoreCase(connection.getURL().toString());
                Map<String, List<String>> headers = connection.getHeaderFields();
                // done records a gzip Content-Encoding in the first header value; after the loop
                // it decides whether the body is wrapped in GZIPInputStream.
                if (headers.get("Content-Encoding") != null && headers.get("Content-Encoding").get(0).equalsIgnoreCase("gzip")) {
                    result.done = true;
                }
                else {
                    result.done = false;
                }
                // response code below 400: stop retrying
                if (code < 400) {
                    length = connection.getContentLength();
                    // continue to request stream data
                    is = connection.getInputStream();
                    break;
                }
                else {
                    // A 4xx or 5xx status is final: the connection is dropped and the
                    // CodeException is rethrown by the next catch, skipping every retry.
                    String message = String.format(Locale.US, "http request return exception code(don't try again): %d, url: %s, start: %d", code, url, start);
                    LogUtils.error("m3u8_err_http", String.valueOf(code));
                    retry = 0;
                    connection.disconnect();
                    throw new CodeException(code, message);
                }
            }
            catch (CodeException e) {
                throw e;
            }
            catch (Exception e) {
                // Any other failure, such as a timeout, an I/O error or a malformed URL,
                // disconnects and, while attempts remain, retries after 100 ms.
                if (connection != null) {
                    connection.disconnect();
                }
                if (++i < retry) {
                    try {
                        // switch url
                        if (PlayProxyConfig.cdnNames.size() > 0) {
                            // With CDN names configured, the next attempt uses a URL switched from
                            // hostUrl and drops the IP substitution, so no HOST header is sent.
                            url = PlayProxyConfig.getSwitchedUrl(hostUrl, true);
                            hostUrl = url;
                            ip = null;
                            LogUtils.warn("m3u8", "switch url...");
                        }
                        LogUtils.warn("m3u8", String.format(Locale.US, "http request failed, retry(%d)... : %s, url: %s, start: %d", i, e.toString(), url, start));
                        Thread.sleep(100);
                    }
                    catch (Exception e1) {
                        throw e1;
                    }
                    finally {
                        if (connection != null) {
                            synchronized (connectionLock) {
                                activeConnections.remove(connection);
                            }
                        }
                    }
                }
                else {
                    LogUtils.error("m3u8", String.format(Locale.US, "http request retried %d times, failed yet, %s, url: %s, start: %d", i - 1, e.toString(), url, start));
                    throw new Exception(e);
                }
            }
            finally {
                // Runs on every exit from an attempt, including the successful break, so a
                // returned stream is no longer in activeConnections.
                if (connection != null) {
                    synchronized (connectionLock) {
                        activeConnections.remove(connection);
                    }
                }
            }
        }
        if (result.done) {
            // GZIPInputStream reads the gzip header in its constructor, so this line already pulls
            // data from the connection and can throw.
            result.stream = new GZIPInputStream(is);
        }
        else {
            result.stream = is;
        }
        result.length = length;
        result.status = code;
        // 读取期间允许cancelAll中断连接
        if (isText) {
            if (connection != null) {
                synchronized (connectionLock) {
                    activeConnections.add(connection);
                }
            }
            responseData = CommonUtils.inputStreamToBytes(result.stream);
            result.data = responseData;
            // The url field receives the body decoded as text; getString and postString return
            // this value.
            result.url = CommonUtils.bytesToString(responseData);
            if (connection != null) {
                synchronized (connectionLock) {
                    activeConnections.remove(connection);
                }
            }
        }
        return result;
    }

    /**
     * Disconnects and forgets every registered connection; streams already handed out by getStream
     * are not registered, so they are not reached.
     */
    public static void cancelAll() {
        synchronized (connectionLock) {
            LogUtils.debug("m3u8", "releasing request");
            int count = activeConnections.size();
            for(HttpURLConnection connection : activeConnections) {
                connection.disconnect();
            }
            activeConnections.clear();
            LogUtils.debug("m3u8", String.format(Locale.US, "released request count: %d", count));
        }
    }

    public static byte[] getBytes(String url, int timeOut, int retry) throws Exception{
        byte[] data = executeRequest(HttpMethod.GET, url, null, timeOut, retry, 0, true).data;
        LogUtils.debug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    public static String getString(String url, int timeOut, int retry) throws Exception {
        String data = executeRequest(HttpMethod.GET, url, null, timeOut, retry, 0, true).url;
        LogUtils.debug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    /**
     * Same request as getString but returns the whole FetchResult with status, length, data and
     * the success flag.
     */
    public static FetchResult getString2(String url, int timeOut, int retry) throws Exception {
        FetchResult result = executeRequest(HttpMethod.GET, url, null, timeOut, retry,0, true);
        LogUtils.debug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return result;
    }

    public static byte[] postBytes(String url, String parameters, int timeOut, int retry) throws Exception{
        byte[] data = executeRequest(HttpMethod.POST, url, parameters, timeOut, retry,0, true).data;
        LogUtils.debug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    public static String postString(String url, String parameters, int timeOut, int retry) throws Exception {
        String data = executeRequest(HttpMethod.POST, url, parameters, timeOut, retry,0, true).url;
        LogUtils.debug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    /**
     * Returns with the body unread in result.stream for the caller to consume; the connection is
     * no longer registered, so cancelAll does not reach it.
     */
    public static FetchResult getStream(String url, int timeOut, int retry) throws Exception {
        return executeRequest(HttpMethod.GET, url, null, timeOut, retry, 0, false);
    }

    public static FetchResult getStream(String url, int timeOut, int retry, int start) throws Exception {
        return executeRequest(HttpMethod.GET, url, null, timeOut, retry, start, false);
    }
}
