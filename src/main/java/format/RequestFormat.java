package format;

import cn.drarito.update.exception.BisException;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.io.InputStream;
import java.util.Map;

/**
 * Turns request parameters into a query string, a body stream or a form body.
 */
public interface RequestFormat {

	String getFormat(Map<String, String> params) throws BisException;

	StreamPayload inputStreamFormat(Object obj) throws BisException;

	UrlEncodedFormEntity postFormat(Map<String, String> params) throws BisException;

	/** A request body and its length in bytes. */
	class StreamPayload {
		public InputStream inputStream;
		public long length;
	}
}
