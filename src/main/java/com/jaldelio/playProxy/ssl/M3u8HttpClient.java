/*
 * Sends POST requests with a mutual-TLS SSLContext that the static initializer builds from the
 * base64 CA certificate, PKCS12 client certificate and password supplied by LocalKeyParser. If
 * that build fails, the context stays null and each postBytes call tries again. postBytes rewrites
 * the URL through PlayProxyConfig and may swap the host for a cached IP, keeping the original name
 * for the Host header and the certificate name check. Non-HTTP failures are retried, switching to
 * a CDN URL between attempts when CDN names exist. Open connections are tracked in a shared list
 * under lock, so cancelAll can disconnect them from another thread.
 */
package com.jaldelio.playProxy.ssl;

import android.net.Uri;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jaldelio.playProxy.LocalKeyParser;
import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.DnsCache;
import com.jaldelio.playProxy.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * m3u8 http客户端
 */
public class M3u8HttpClient {
    /**
     * Shared by every request; null means the certificate load has not yet succeeded.
     */
    private static SSLContext sslContext;
    private static final Object lock = new Object();
    /**
     * Guarded by lock; holds only the connections of attempts in progress, each removed in
     * postBytes's finally block.
     */
    private static List<HttpURLConnection> connections = new ArrayList<>();

    static {
        initSsl();
    }

    private static void initSsl() {
        LocalKeyParser parser = new LocalKeyParser();
        SslKey sslKey = new SslKey();
        // The parser supplies base64 text, which is decoded to raw bytes before SslContextFactory
        // parses the certificates.
        sslKey.setCaCertificate(Base64.decode(parser.getCertificateCA(), Base64.DEFAULT));
        sslKey.setClientCertificate(Base64.decode(parser.getCertificateP12(), Base64.DEFAULT));
        sslKey.setClientCertificatePassword(parser.getKeyP12());

        try {
            sslContext =
                    SslContextFactory.getInstance().makeContext(
                            sslKey.getClientCertificate(),
                            sslKey.getClientCertificatePassword(),
                            sslKey.getCaCertificate()
                    );
            LogUtils.debug("m3u8","load ssl certificate success");
        } catch (Exception ex) {
            // The failure is logged, not thrown, so class initialisation continues. postBytes
            // retries the load and refuses https requests while the context is still null.
            LogUtils.error("m3u8","load ssl certificate failure: " + ex.toString());
        }
    }

    /**
     * Disconnects every tracked connection and empties the list. A postBytes attempt whose
     * connection was removed here still disconnects it and removes it again in its own finally
     * block.
     */
    public static void cancelAll() {
        synchronized (lock) {
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
            connections.clear();
        }
    }

    public static byte[] postBytes(String url, String body, int timeout, int retriesCount)
            throws Exception {
        if (sslContext == null) {
            initSsl();
        }

        HttpURLConnection connection = null;
        byte[] res = null;

        // Applies the configured rewrite with switching off. hostUrl below keeps this host-named
        // form as the base for later CDN switches.
        url = PlayProxyConfig.getSwitchedUrl(url, false);

        LogUtils.debug("m3u8","requesting url: " + url);

        // 处理dns缓存
        final String host = Uri.parse(url).getHost();
        String hostUrl = url;
        // When DnsCache has an IP, the first occurrence of the host text in the URL is replaced
        // with it. The original host is kept for the Host header and the hostname check.
        String ip = DnsCache.getIp(host);
        if (!CommonUtils.isNullOrEmpty(ip)) {
            url = url.replaceFirst(host, ip);
            LogUtils.debug("m3u8",
                    String.format(Locale.US, "ip url: %s, host: %s", url, host)
            );
        }

        // A negative count becomes zero, so at least one attempt is made; a count of 2 allows up
        // to three attempts.
        if (retriesCount < 0)
            retriesCount = 0;

        for (int i = 0; i < retriesCount + 1; i++) {
            try {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                        (new URL(url)).openConnection());

                synchronized (lock) {
                    connections.add(connection);
                }

                // Only https connections get the client-certificate socket factory; a plain http
                // URL proceeds without it even when the context is null.
                if (connection instanceof HttpsURLConnection) {
                    if (sslContext == null) {
                        throw new IllegalStateException("ssl certificate is not loaded");
                    }
                    // 使用客户端证书及CA证书
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                    // With an IP in the URL, certificate name matching would target the IP. This
                    // verifier ignores the name passed in and checks the session against the
                    // original host instead.
                    if (!CommonUtils.isNullOrEmpty(ip)) {
                        // 使用原始域名校验证书
                        ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return HttpsURLConnection.getDefaultHostnameVerifier()
                                        .verify(host, sslSession);
                            }
                        });
                    }
                }
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.addRequestProperty("User-Agent", PlayProxyConfig.appName);
                if (!CommonUtils.isNullOrEmpty(ip)) {
                    connection.addRequestProperty("HOST", host);
                }
                connection.setDoOutput(true);

                // 写入请求体
                byte[] bytes = body.getBytes();
                // getBytes() above encodes with the platform default charset. The stream is closed
                // after writing, and getResponseCode then completes the request and reads the
                // status.
                connection.getOutputStream().write(bytes, 0, bytes.length);
                connection.getOutputStream().flush();
                connection.getOutputStream().close();

                // 检查http响应码
                int statusCode = connection.getResponseCode();
                // Any status below 400 counts as success; its body is read and the loop exits.
                if (statusCode < 400) {
                    // 读取响应流
                    res = CommonUtils.inputStreamToBytes(connection.getInputStream());
                    LogUtils.debug("m3u8","requested url: " + url);
                    break;
                }

                // 错误响应码不再重试
                CodeException e = new CodeException(
                        statusCode,
                        String.format(Locale.US,
                                "https request return exception code(don't try again): %d, url: %s",
                                statusCode,
                                url
                        )
                );
                LogUtils.error("m3u8_err_http",String.valueOf(statusCode));
                // A status of 400 or more throws CodeException, which the next catch rethrows at
                // once, so HTTP error statuses are never retried; callers read the status through
                // getCode.
                retriesCount = 0;
                throw e;
            } catch (CodeException e) {
                throw e;
            } catch (Exception e) {
                // 尝试再次请求
                if (i + 1 < retriesCount + 1) {
                    // Other failures, such as timeouts, connection errors or the missing-context
                    // IllegalStateException, are retried while attempts remain. With CDN names
                    // configured, the URL is switched from the previous one and the cached IP is
                    // dropped, so later attempts use a host name directly.
                    if (PlayProxyConfig.cdnNames.size() > 0) {
                        url = PlayProxyConfig.getSwitchedUrl(hostUrl, true);
                        hostUrl = url;
                        ip = null;
                        LogUtils.warn("m3u8","switch url...");
                    }

                    LogUtils.warn("m3u8",String.format(Locale.US,
                            "https request failed, retry(%d)... : %s, url: %s",
                            i + 1,
                            e.toString(), url
                    ));
                    // A 100 ms pause separates attempts.
                    Thread.sleep(100);
                } else {
                    // Out of attempts, the last failure is wrapped in a plain Exception. The
                    // logged i is the number of retries made, for example 2 after three attempts.
                    LogUtils.error("m3u8",
                            String.format(Locale.US,
                                    "http request retried %d times，failed yet, url: %s",
                                    i,
                                    url
                            )
                    );
                    throw new Exception(e);
                }
            } finally {
                // Each attempt's connection is disconnected and untracked here, including a
                // successful one after its body has been read.
                if (connection != null) {
                    connection.disconnect();
                    synchronized (lock) {
                        connections.remove(connection);
                    }
                }
            }
        }

        // Reached only through the break after a status below 400; every other path throws.
        return res;
    }
}
