/*
 * Wraps a lazily built, process-wide HTTP client whose pool allows 30 connections in total and 30
 * to any one host. Every instance shares that client, and execute hands back the raw response.
 */
package client;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;

/**
 * Sends requests through one shared client (connect 60 s, read 120 s, redirects followed).
 * The caller reads and closes the response entity.
 */
public class HttpExecutor {
    private static final int CONNECT_TIMEOUT = 60 * 1000;
    private static final int SOCKET_TIMEOUT = 120 * 1000;

    private static CloseableHttpClient client;

    /**
     * Synchronized so two first calls on different threads cannot build two clients; later calls
     * return the cached one.
     */
    private static synchronized CloseableHttpClient getClient() {
        if (client == null) {
            // The connect timeout bounds opening the socket, and the socket timeout bounds the
            // wait between reads.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            client = HttpClientBuilder.create()
                    .setDefaultRequestConfig(config)
                    .setMaxConnTotal(30)
                    .setMaxConnPerRoute(30)
                    .build();
        }
        return client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return getClient().execute(request);
    }
}
