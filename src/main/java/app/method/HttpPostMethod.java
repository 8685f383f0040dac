package app.method;

import cz.msebera.android.httpclient.client.methods.HttpPost;

/**
 * POST request of the update code: a plain HttpPost on the given URL.
 */
public class HttpPostMethod extends HttpPost {

    public HttpPostMethod(String url) {
        super(url);
    }
}
