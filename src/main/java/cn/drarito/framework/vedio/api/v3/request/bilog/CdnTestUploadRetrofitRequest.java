/*
 * Wraps a caller-built JSON object for the CDN speed-test log upload: getJson hands it to the base
 * request unchanged, and setPath names the CdnSpeed endpoint.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

/**
 * cdn测速日志上报<br>
 * 
 */
public class CdnTestUploadRetrofitRequest extends AbsBilogRetrofitRequest {

	private JSONObject json = null;

	public CdnTestUploadRetrofitRequest(Context ctx, JSONObject json) {
		super(ctx);
		this.json = json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public String setPath() {
		return "CdnSpeed";
	}

}
