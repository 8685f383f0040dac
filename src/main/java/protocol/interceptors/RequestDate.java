package protocol.interceptors;

import annotation.ThreadSafe;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;

import message.HttpEntityEnclosingRequest;
import message.HttpRequest;

import validation.Args;

import java.io.IOException;

@ThreadSafe
public class RequestDate implements HttpRequestInterceptor{
	/**
	 * One generator is shared by every instance of this interceptor.
	 */
	private static final DateGenerator dateGenerator = new DateGenerator();

	public RequestDate() {
        super();
    }
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		Args.notNull(request, "HTTP request");
		 // Only entity-enclosing requests get a Date header. A Date header set by the caller is
		 // never overwritten.
		 if (request instanceof HttpEntityEnclosingRequest &&
		           !request.containsHeader("Date")) {
		            request.setHeader("Date", dateGenerator.getCurrentDate());
		        }
		
	}

}
