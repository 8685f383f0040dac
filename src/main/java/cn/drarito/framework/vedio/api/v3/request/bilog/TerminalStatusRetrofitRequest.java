/*
 * Wraps a caller-built JSON object for the terminal status log upload: getJson returns it
 * unchanged, setPath names the ClientAction endpoint, and failures go straight to the base class.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

/**
 * 终端状态日志上报<br>
 */
public class TerminalStatusRetrofitRequest extends AbsBilogRetrofitRequest {

	private JSONObject json = null;

	public TerminalStatusRetrofitRequest(Context ctx, JSONObject json) {
		super(ctx);
		this.json = json;
	}

	@Override
	public JSONObject getJson() {
		return json;
	}

	@Override
	public void onFailure(Throwable throwable) {
		super.onFailure(throwable);
	}

	@Override
	public String setPath() {
		return "ClientAction";
	}

}
