package request;

import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.NetException;

import format.RequestFormat;
import format.ResponseFormat;

import java.util.Map;

/**
 * Sends one request to url with params formatted by requestFormat and returns the reply parsed
 * by responseFormat.
 */
public interface RequestHandler {

	<T> T request(RequestFormat requestFormat, ResponseFormat responseFormat,
			String url, Map<String, String> params) throws NetException, BisException;
}
