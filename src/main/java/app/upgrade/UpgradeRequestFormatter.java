/*
 * Encodes upgrade request parameters in three forms for RequestFormat. The first is a query string
 * whose joined key=value pairs are base64-encoded under one data parameter. The second is a UTF-8
 * byte stream built from a JSON object or array, and the third is a URL-encoded UTF-8 form entity.
 * The methods are independent and keep no state.
 */
package app.upgrade;

import android.text.TextUtils;

import cn.drarito.update.exception.BisException;
import cn.drarito.update.tool.CipherTool;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import format.RequestFormat;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.framework.base.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeRequestFormatter implements RequestFormat {
	private static final String TAG= "itvUpgrade";

	/*
	 * 可以通过postFormat或者getFormat或者streamFormat，如何编写格式化规则，需要开发者制订
	 */
	@Override
	public String getFormat(Map<String,String>  paramsMap) throws BisException {
		try {
			StringBuilder tempParams = new StringBuilder();
            for(String key:paramsMap.keySet()){
                // Each pair gets a leading '&', and substring(1) drops the first one. For example
                // {a=1, b=2} gives "&a=1&b=2", then "a=1&b=2", then "data=" plus its base64. Order
                // follows keySet, and null values appear as "null". An empty map makes
                // substring(1) throw StringIndexOutOfBoundsException, which is not caught.
                tempParams.append('&').append(key).append('=').append(paramsMap.get(key));
            }
            String requext_params = tempParams.toString().substring(1);
            Logger.d(TAG, "request params : "+requext_params);
            requext_params = CipherTool.base64encode(requext_params);
            Logger.d(TAG, "request params on base64 : "+requext_params);
            String params = "data="+ requext_params;
			return params;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when encoding throws UnsupportedEncodingException, so the caller gets null
		// instead of an exception.
		return null;
	}

	@Override
	public StreamPayload inputStreamFormat(Object obj) throws BisException {
		String jsonStr = null;
		if(obj instanceof JSONObject)
			jsonStr = ((JSONObject)obj).toString();
		else if(obj instanceof  JSONArray)
			jsonStr = ((JSONArray) obj).toString();
		// Any other object type, or an empty serialisation, is rejected with BisException.
		if (TextUtils.isEmpty(jsonStr)) {
			throw new BisException();
		}
		try {
			// Android's org.json writes '/' as '\/', and this restores plain slashes before the
			// body is sent.
			jsonStr = jsonStr.replace("\\/","/");
			byte[] post_body = jsonStr.getBytes("UTF-8");
			InputStream body = new ByteArrayInputStream(post_body);
			StreamPayload payload = new StreamPayload();
			payload.inputStream = body;
			// The length is the UTF-8 byte count, which exceeds the character count for non-ASCII
			// text.
			payload.length = post_body.length;
			return payload;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		throw new BisException();
	}


	@Override
	public UrlEncodedFormEntity postFormat(Map<String, String> params) throws BisException {
		List paramsList = new ArrayList();
		for (String key : params.keySet()) {
			String value = params.get(key);
			paramsList.add(new BasicNameValuePair(key, value));
		}
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(
					paramsList, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			throw new BisException();
		}
		return entity;
	}

}
