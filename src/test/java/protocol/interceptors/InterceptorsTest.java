/*
 * Runs requests through a processor chain of three interceptors and checks which headers each kind
 * of request ends up with. The checks cover a POST with a body, a GET without one, an HTTP/1.0
 * POST, a CONNECT, and a request whose caller already set `Connection`. The processor is one
 * instance shared by every call in a test, and each call gets a fresh `BasicHttpContext`.
 */
package protocol.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.message.BasicHttpRequest;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;

import org.junit.Test;

public class InterceptorsTest {

    /**
     * The interceptors run in the order given: connection control, then date, then
     * expect-continue.
     */
    private final InterceptorHttpProcessor processor =
            new InterceptorHttpProcessor(new RequestConnControl(), new RequestDate(), new RequestExpectContinue(true));

    /**
     * Returns the same request it was given, so assertions can be chained on the processed result.
     */
    private HttpRequest process(HttpRequest request) throws Exception {
        processor.process(request, new BasicHttpContext());
        return request;
    }

    /**
     * The `x=1` entity is what makes the entity-dependent headers, `Date` and `Expect`, apply.
     */
    private static BasicHttpEntityEnclosingRequest post(HttpVersion version) throws Exception {
        BasicHttpEntityEnclosingRequest post = new BasicHttpEntityEnclosingRequest("POST", "/report", version);
        post.setEntity(new StringEntity("x=1"));
        return post;
    }

    @Test
    public void requestsGetTheHeadersTheirKindCallsFor() throws Exception {
        HttpRequest post = process(post(HttpVersion.HTTP_1_1));
        assertEquals("Keep-Alive", post.getFirstHeader("Connection").getValue());
        assertNotNull(post.getFirstHeader("Date"));
        assertEquals("100-continue", post.getFirstHeader("Expect").getValue());

        // No entity: no Date, no Expect.
        HttpRequest get = process(new BasicHttpRequest("GET", "/", HttpVersion.HTTP_1_1));
        assertEquals("Keep-Alive", get.getFirstHeader("Connection").getValue());
        assertNull(get.getFirstHeader("Date"));
        assertNull(get.getFirstHeader("Expect"));

        // HTTP/1.0 gets no Expect; CONNECT gets no Connection; a caller's Connection stays.
        assertNull(process(post(HttpVersion.HTTP_1_0)).getFirstHeader("Expect"));
        // The method is lowercase here, and it still counts as CONNECT, so no `Connection` header
        // is added.
        assertFalse(process(new BasicHttpRequest("connect", "host:443")).containsHeader("Connection"));
        // The two-argument `BasicHttpRequest` constructor defaults to HTTP/1.1.
        HttpRequest close = new BasicHttpRequest("GET", "/");
        close.addHeader("Connection", "close");
        // Exactly one header shows that the interceptor did not add its own `Connection` next to
        // the caller's.
        assertEquals(1, process(close).getHeaders("Connection").length);
        assertEquals("close", close.getFirstHeader("Connection").getValue());
    }
}
