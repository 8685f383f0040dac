package protocol.interceptors;

import annotation.Immutable;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;

import message.HttpRequest;

import validation.Args;

import java.io.IOException;

@Immutable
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
	        // CONNECT requests are left untouched. The method name matches in any letter case.
	        if (method.equalsIgnoreCase("CONNECT")) {
	            return;
	        }
	        // An existing Connection header is kept, whatever its value.
	        if (!request.containsHeader("Connection")) {
	            request.addHeader("Connection", "Keep-Alive");
	        }
	}

	
}
