/*
 * Asks the login center for the AAA server domains for an account, or for anonymous use, and hands
 * the parsed nodes to the callback. setParm builds the request: the $-separated string from
 * getUserCenterData is Triple-DES encoded as the token, device and app details are added, and the
 * Action depends on whether the name is the anonymous marker. onSuccess checks ErrorInfo, turns
 * DomainList into LoginNode objects kept in nodes, and reports success or failure.
 * getAllLoginNodes reads that list afterwards.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import crypto.TripleDesCodec;

import app.system.DeviceModel;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录中心Request<br>
 *
 */
public class UserLoginCenterRequest extends AbsAaaRequest {

	/**
	 * Account name sent inside the token; the constructor stores the anonymous marker when no
	 * account is given.
	 */
	private String name = null;
	/**
	 * Overwritten with NetUtil.getIp() every time the token data is built.
	 */
	private String ip = null;
	private String ANONYMOUS = "ANONYMOUS";

	/**
	 * Stays null until onSuccess reaches a response that has a DomainList.
	 */
	private List<LoginNode> nodes = null;

	public UserLoginCenterRequest(String account) {
		super();
		if (account == null || account.isEmpty()) {
			this.name = ANONYMOUS;
		} else {
			this.name = account;
		}
	}

	private String getSystemVersion() {
		String propName = DeviceModel.getPropname();

		if(StringUtils.isEmpty(propName)){
			// With no property name, model and product are used, e.g. MODEL "M1", PRODUCT "p1",
			// RELEASE "9", BRAND "b" gives "M1_p1(9)@b".
			return Build.MODEL + "_" + Build.PRODUCT + "(" + Build.VERSION.RELEASE + ")" + "@" + Build.BRAND;
		}else{
			return propName + "(" + Build.VERSION.RELEASE + ")" + "@" + Build.BRAND;
		}
	}

	private String getUserCenterData() {

		// Value from 0 to 99999998 that leads the token, so two tokens built for the same user
		// normally differ.
		int random = (int) (Math.random() * 99999999);

		ip = NetUtil.getIp();

		StringBuffer bufferdes = new StringBuffer();
		bufferdes.append(random).append("$");
		bufferdes.append(ip).append("$");
		bufferdes.append(name).append("$");
		bufferdes.append(VideoSdk.getPt()).append("$");
		bufferdes.append("00").append("$");
		bufferdes.append("CTC");

		return bufferdes.toString();
	}

	/**
	 * 判断是否为匿名登陆
	 * 
	 * @return
	 */
	private boolean isAnonymous() {
		// Also true when the caller passed the literal account "ANONYMOUS", because only the
		// stored string is compared.
		return ANONYMOUS.equals(this.name);
	}

	public List<LoginNode> getAllLoginNodes() {
		return nodes;
	}

	@Override
	public void onSuccess(JSONObject object) {
		JSONObject errorInfoNode = object.getJSONObject("ErrorInfo");
		if (errorInfoNode != null) {
			int errorInt = errorInfoNode.getIntValue("ErrorCode");
			if (errorInt != 0) {
				String errorCode = errorInfoNode.getString("ErrorCode");
				// For anonymous requests, error code 2039 is not a failure and parsing goes on to
				// DomainList.
				if (isAnonymous() && "2039".equals(errorCode)) {
					// ignore
				} else {
					this.getCallback().failure(this,
							new IllegalAccessException(errorCode));
					return;
				}
			}
		}
		JSONArray jsonArray = object.getJSONArray("DomainList");
		if (jsonArray == null) {
			this.getCallback()
					.failure(this,
							new NullPointerException("DomainList is null"));
			return;
		} else {
			// The list object is reused and cleared, so a reference obtained from getAllLoginNodes
			// sees the newest nodes.
			if (nodes == null) {
				nodes = new ArrayList<LoginNode>();
			}
			nodes.clear();
			// Only a JSONException from reading the fields is reported here, and the request then
			// ends without success.
			try {
				for (int i = 0; i < jsonArray.size(); i++) {
					LoginNode node = new LoginNode();
					node.setCurrent(((JSONObject) jsonArray.get(i))
							.getBoolean("IsCurrent"));
					node.setLoginDomainBackUp(((JSONObject) jsonArray.get(i))
							.getString("LoginDomainBackup"));
					node.setLoginDomainMain(((JSONObject) jsonArray.get(i))
							.getString("LoginDomainMain"));
					node.setRegionID(((JSONObject) jsonArray.get(i))
							.getString("RegionID"));
					node.setRegionName(((JSONObject) jsonArray.get(i))
							.getString("RegionName"));
					node.setRegionType(((JSONObject) jsonArray.get(i))
							.getIntValue("RegionType"));
					nodes.add(node);
				}
			} catch (JSONException e) {
				this.getCallback().failure(this, e);
				e.printStackTrace();
				return;
			}

		}

		this.getCallback().success(this);
	}

	@Override
	public void onFailure(Throwable throwable) {
		getCallback().failure(this, throwable);
	}

	@Override
	public String setDomain() {
		return VideoSdk.getUser_center_domian();
	}

	@Override
	public String setPath() {
		return "GetDomain.ashx";
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = new HashMap<String, String>();
		// The token is rebuilt on every call, so each call picks a new random prefix and reads the
		// IP again.
		parm.put("token", TripleDesCodec.encodeECB(
				AESCoder.create_AAA_Login_KEY(), getUserCenterData()));
		// The anonymous lookup is chosen when the name equals the anonymous marker.
		if (isAnonymous())
			parm.put("Action", "GetAAAServerByAnonymous");
		else
			parm.put("Action", "GetAAAServer");
		parm.put("Version", getSystemVersion());
		parm.put("Appversion", VideoSdk.getVersionName());
		parm.put("CertVersion", VideoSdk.getIdentityCode());
		parm.put("dt", VideoSdk.getDeviceType());
		parm.put("rpf", "json");
		parm.put("rpef", "base64");

		return parm;
	}

}
