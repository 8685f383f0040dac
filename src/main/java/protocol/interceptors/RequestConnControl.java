/*
 * Adds "Connection: Keep-Alive" to requests that have no Connection header, asking for a
 * persistent connection. CONNECT requests are left untouched. It holds no state.
 */
package protocol.interceptors;

import cz.msebera.android.httpclient.annotation.Contract;
import cz.msebera.android.httpclient.annotation.ThreadingBehavior;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;

import cz.msebera.android.httpclient.HttpRequest;

import cz.msebera.android.httpclient.util.Args;

import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestConnControl implements HttpRequestInterceptor{
	
	/**
     * Default constructor.
     */
	public RequestConnControl(){
		super();
	}
	
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		 Args.notNull(request, "HTTP request");

	        final String method = request.getRequestLine().getMethod();
	        // CONNECT requests are left untouched, in any letter case.
	        if (method.equalsIgnoreCase("CONNECT")) {
	            return;
	        }
	        // A Connection header set by the caller, such as "close", is kept as is.
	        if (!request.containsHeader("Connection")) {
	            request.addHeader("Connection", "Keep-Alive");
	        }
	}

	
}
