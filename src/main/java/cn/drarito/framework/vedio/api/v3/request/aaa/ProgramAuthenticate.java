/*
 * Asks the server which programs a user token may play and keeps the answers in a map for callers
 * to read. setParm adds the token and a derived AuthToken to the base parameters. onSuccess lets
 * the superclass handle the result first, then fills auths and notifies the callback.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import crypto.TripleDesCodec;

import java.util.HashMap;
import java.util.Map;

public class ProgramAuthenticate extends AbsAaaRequest {
	
	private String userToken = null;
	public static final String ALL_CHANNEL_AUTH = "AllChannelAuthResult";
	/**
	 * Holds a Boolean under ALL_CHANNEL_AUTH and, per programId, a String
	 * "Result|PlayStatus|EndTimeStamp", e.g. false, 2 and stamp S give "false|2|S".
	 */
	private Map<String,Object> auths=new HashMap<String,Object>();
	
	public ProgramAuthenticate(String userToken){
		this.userToken=userToken;
	}
	
	public Map<String, Object> getAuths(){
		return this.auths;
	}

	@Override
	public void onSuccess(JSONObject result) {
		super.onSuccess(result);
		try {
			if (result != null) {
				// 全频道权限
				boolean allChannels = result.getBoolean(ALL_CHANNEL_AUTH);
				auths.put(ALL_CHANNEL_AUTH, allChannels);
				// The per-program list is read only when all-channel access is false.
				if (!allChannels) {
					// 单个频道权限
					JSONArray array = result.getJSONArray("AuthResultList");
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = (JSONObject) array.get(i);
						auths.put(obj.getString("programId"), obj.getBoolean("Result")+"|"+ obj.getIntValue("PlayStatus")+"|"+obj.getString("EndTimeStamp"));
					}
				}
				// The callback fires only for a non-null result. A null result just clears the
				// map, and a JSON error is only printed, so neither notifies the caller.
				getCallback().success(this);
			} else {
				if (!auths.isEmpty()) {
					auths.clear();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
	
	@Override
	public void request(IRequest.RequestCallback callback) {
		Log.i("itvapp", "ProgramAuthenticate request---");
		super.request(callback);
	}

	@Override
	public String setPath() {
		return "ProgramAuthenticate.ashx";
	}
	@Override
	public String setDomain() {
		return super.setDomain();
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm=super.setParm();
		parm.put("UserToken", userToken);
		// AuthToken is the user token encrypted with triple DES in ECB mode under the key from
		// AESCoder.
		parm.put("AuthToken", TripleDesCodec.encodeECB(AESCoder.create_AAA_Login_KEY(), userToken));
		return parm;
	}
}
