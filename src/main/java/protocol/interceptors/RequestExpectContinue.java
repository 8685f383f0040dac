/*
 * Adds "Expect: 100-continue" so the server can accept or refuse a request before its body is
 * sent. This applies only when the request can carry a body, the body is not known to be empty,
 * the protocol is newer than HTTP/1.0, and no Expect header is present.
 */
package protocol.interceptors;

import cz.msebera.android.httpclient.annotation.Contract;
import cz.msebera.android.httpclient.annotation.ThreadingBehavior;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.ProtocolVersion;

import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequest;

import cz.msebera.android.httpclient.util.Args;

import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestExpectContinue implements HttpRequestInterceptor{
	 /**
     * True activates RequestExpectContinue.
     */
	private final boolean expectContinue;

	/**
	 * The no-argument form disables the header unless the request's parameters turn it on.
	 */
	@Deprecated
	public RequestExpectContinue() {
       this(false);
    }
	 public RequestExpectContinue(final boolean expectContinue) {
	        super();
	        this.expectContinue = expectContinue;
	    }
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		 Args.notNull(request, "HTTP request");
		 
		 // An Expect header set by the caller is never replaced.
		 if (!request.containsHeader("Expect")) {
	            if (request instanceof HttpEntityEnclosingRequest) {
	                // lessEquals(HTTP_1_0) excludes HTTP/1.0 and earlier. A content length of -1
	                // (unknown) is not 0, so bodies of unknown length still get the header.
	                final ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
	                final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
	                // Do not send the expect header if request body is known to be empty
	                if (entity != null && entity.getContentLength() != 0 && !ver.lessEquals(HttpVersion.HTTP_1_0)) {
	                    // The request's "http.protocol.expect-continue" parameter wins, and the
	                    // constructor flag is only the default. For example, an instance built
	                    // with true sends nothing when the parameter is false.
	                    if (request.getParams().getBooleanParameter("http.protocol.expect-continue", this.expectContinue)) {
	                        request.addHeader("Expect", "100-continue");
	                    }
	                }
	            }
	       }
	}

}
