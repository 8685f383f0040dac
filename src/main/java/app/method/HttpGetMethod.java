package app.method;

import cz.msebera.android.httpclient.client.methods.HttpGet;

/**
 * GET request of the update code: a plain HttpGet on the given URL.
 */
public class HttpGetMethod extends HttpGet {

    public HttpGetMethod(String url) {
        super(url);
    }
}
