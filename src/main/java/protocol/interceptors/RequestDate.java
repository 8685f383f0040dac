/*
 * Adds a Date header with the current time to requests that can carry a body, unless the request
 * already has one.
 */
package protocol.interceptors;

import cz.msebera.android.httpclient.annotation.Contract;
import cz.msebera.android.httpclient.annotation.ThreadingBehavior;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;

import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequest;

import cz.msebera.android.httpclient.util.Args;

import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpDateGenerator;

import java.io.IOException;

@Contract(threading = ThreadingBehavior.SAFE)
public class RequestDate implements HttpRequestInterceptor{
	/**
	 * One generator is shared by all instances of this interceptor.
	 */
	private static final HttpDateGenerator dateGenerator = new HttpDateGenerator();

	public RequestDate() {
        super();
    }
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		Args.notNull(request, "HTTP request");
		 // Requests that cannot enclose an entity, such as GET, are skipped. A Date header already
		 // set is kept.
		 if (request instanceof HttpEntityEnclosingRequest &&
		           !request.containsHeader("Date")) {
		            request.setHeader("Date", dateGenerator.getCurrentDate());
		        }
		
	}

}
