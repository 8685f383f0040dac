/*
 * Runs a fixed chain of request interceptors on outgoing requests and a chain of response
 * interceptors on incoming responses, in the order given. Each constructor accepts one input form:
 * arrays, lists, the deprecated interceptor-list types, or varargs of one kind. Each constructor
 * copies its input into private arrays and turns a null input into an empty array, so the process
 * methods never loop over null. The arrays are not changed after construction.
 */
package protocol.interceptors;

import cz.msebera.android.httpclient.annotation.Contract;
import cz.msebera.android.httpclient.annotation.ThreadingBehavior;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;

import cz.msebera.android.httpclient.HttpRequest;

import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpProcessor;
import cz.msebera.android.httpclient.protocol.HttpRequestInterceptorList;
import cz.msebera.android.httpclient.protocol.HttpResponseInterceptorList;

import java.io.IOException;
import java.util.List;

@Contract(threading = ThreadingBehavior.SAFE)
public final class InterceptorHttpProcessor implements HttpProcessor{
	private final HttpRequestInterceptor[] requestInterceptors;
	private final HttpResponseInterceptor[] responseInterceptors;
	
	public InterceptorHttpProcessor(final HttpRequestInterceptor[] requestInterceptors, final HttpResponseInterceptor[] responseInterceptors) {
        super();
        if (requestInterceptors != null) {
            final int len = requestInterceptors.length;
            this.requestInterceptors = new HttpRequestInterceptor[len];
            // Copies the caller's array so later changes to it do not alter this chain.
            System.arraycopy(requestInterceptors, 0, this.requestInterceptors, 0, len);
        } else {
            this.requestInterceptors = new HttpRequestInterceptor[0];
        }
        if (responseInterceptors != null) {
            final int len = responseInterceptors.length;
            this.responseInterceptors = new HttpResponseInterceptor[len];
            System.arraycopy(responseInterceptors, 0, this.responseInterceptors, 0, len);
        } else {
            this.responseInterceptors = new HttpResponseInterceptor[0];
        }
    }
	@Override
	public void process(HttpRequest request, HttpContext context) throws IOException, HttpException {
		// Interceptors run in array order; an exception stops the chain and propagates, so later
		// interceptors do not run for that request.
		for (final HttpRequestInterceptor requestInterceptor : this.requestInterceptors) {
            requestInterceptor.process(request, context);
         }
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws IOException, HttpException {
		// Same ordering and failure behaviour for responses.
		for (final HttpResponseInterceptor aResponseInterceptors : this.responseInterceptors) {
            aResponseInterceptors.process(response, context);
        }
	}
	
	 public InterceptorHttpProcessor(final List<HttpRequestInterceptor> requestInterceptors, final List<HttpResponseInterceptor> responseInterceptors) {
	        super();
	        if (requestInterceptors != null) {
	            // toArray takes a snapshot, so later changes to the list do not affect this
	            // processor.
	            this.requestInterceptors = requestInterceptors.toArray(new HttpRequestInterceptor[requestInterceptors.size()]);
	        } else {
	            this.requestInterceptors = new HttpRequestInterceptor[0];
	        }
	        if (responseInterceptors != null) {
	            this.responseInterceptors = responseInterceptors.toArray(new HttpResponseInterceptor[responseInterceptors.size()]);
	        } else {
	            this.responseInterceptors = new HttpResponseInterceptor[0];
	        }
	    }
	 
	 @Deprecated
	 public InterceptorHttpProcessor(HttpRequestInterceptorList requestInterceptors, HttpResponseInterceptorList responseInterceptors) {
	        super();
	        if (requestInterceptors != null) {
	            // The count is read once, so the array reflects the list's contents at
	            // construction time.
	            final int count = requestInterceptors.getRequestInterceptorCount();
	            this.requestInterceptors = new HttpRequestInterceptor[count];
	            for (int i = 0; i < count; i++) {
	                this.requestInterceptors[i] = requestInterceptors.getRequestInterceptor(i);
	            }
	        } else {
	            this.requestInterceptors = new HttpRequestInterceptor[0];
	        }
	        if (responseInterceptors != null) {
	            final int count = responseInterceptors.getResponseInterceptorCount();
	            this.responseInterceptors = new HttpResponseInterceptor[count];
	            for (int i = 0; i < count; i++) {
	                this.responseInterceptors[i] = responseInterceptors.getResponseInterceptor(i);
	            }
	        } else {
	            this.responseInterceptors = new HttpResponseInterceptor[0];
	        }
	    }
	 
	 public InterceptorHttpProcessor(final HttpRequestInterceptor... requestInterceptors) {
	        // Delegates to the array constructor with no response interceptors.
	        this(requestInterceptors, null);
	    }
	 
	 
	 public InterceptorHttpProcessor(final HttpResponseInterceptor... responseInterceptors) {
	        // Delegates to the array constructor with no request interceptors.
	        this(null, responseInterceptors);
	    }

}
