package format;

import cn.drarito.update.exception.BisException;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * Turns a response into the caller's result.
 */
public interface ResponseFormat {

	<T> T format(HttpResponse response) throws BisException;
}
