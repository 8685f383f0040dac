/*
 * Performs GET requests with its own mutual-TLS SSLContext, built per instance from
 * LocalKeyParser's base64 certificates; the constructor throws if they fail to load. Each call
 * opens a fresh connection with 3-second connect and read timeouts, reads the whole body as a
 * string and disconnects.
 */
package com.jaldelio.playProxy.ssl;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jaldelio.playProxy.LocalKeyParser;
import com.jaldelio.playProxy.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SslHttpClient {
    private SSLContext sslContext;

    public SslHttpClient()
            throws Exception {
        LocalKeyParser keyParser = new LocalKeyParser();
        SslKey sslKey = new SslKey();
        sslKey.setCaCertificate(Base64.decode(keyParser.getCertificateCA(), Base64.DEFAULT));
        sslKey.setClientCertificate(Base64.decode(keyParser.getCertificateP12(), Base64.DEFAULT));
        sslKey.setClientCertificatePassword(keyParser.getKeyP12());

        sslContext =
                SslContextFactory.getInstance().makeContext(
                        sslKey.getClientCertificate(),
                        sslKey.getClientCertificatePassword(),
                        sslKey.getCaCertificate()
                );
    }

    /**
     * Never throws. Any failure, including a status of 400 or above where getInputStream throws,
     * returns null in place of a body.
     */
    public String get(String url) {
        HttpURLConnection con = null;
        String res;
        try {
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                    (new URL(url)).openConnection());
            // Plain http URLs skip the client certificate and are fetched without it.
            if (con instanceof HttpsURLConnection) {
                // 使用客户端证书及CA证书
                ((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            con.setRequestMethod("GET");
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);

            // No DNS cache, URL switching, retry or User-Agent header is applied here, unlike
            // M3u8HttpClient.postBytes.
            res = CommonUtils.inputStreamToString(con.getInputStream());
        } catch (Exception ex) {
            res = null;
        } finally {
            if (con != null)
                con.disconnect();
        }

        return res;
    }
}
