/*
 * Sends a user registration to a fixed endpoint on a thread of its own. The constructor encrypts
 * the password and starts the thread, so creating the object is enough to send the request. run
 * builds a form-encoded POST with a signature token, the client id and a JSON payload, then shuts
 * down the connection manager whether or not the call succeeds. Nothing is handed back to the
 * caller, and errors are only printed.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import crypto.Md5Encoder;
import crypto.TripleDesCodec;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.client.methods.HttpPost;

public class RegisterV2Request extends Thread{
	
	private String userName = null;
	private String password = null;
	private String mobileNumber = null;
	private String IdCard = null;
	private String clientId = null;
	/**
	 * Used as the POST target and also as input to the AuthToken signature.
	 */
	private static final String URL = "http://203.0.113.10:86/RegisterV2.ashx";// 注册地址
	/**
	 * KEY feeds the MD5 signature, while the lowercase key encrypts the password.
	 */
	private static final String KEY = "YOUR_SIGNING_KEY";// 签名密钥
	private static final String key = "YOUR_ENCRYPTION_KEY_0000";// 加密密钥
	
	
	public RegisterV2Request(String userName,String pwd,String mobileNumber,String IdCard,String clientId){
		this.userName = userName;
		// The password is stored only in triple-DES ECB form, never as the plain pwd argument.
		this.password = TripleDesCodec.encodeECB(key, pwd);
		this.mobileNumber = mobileNumber;
		this.IdCard = IdCard;
		this.clientId = clientId;
		// start is called last, so every field is set before run reads it.
		start();
	}
	
	private  HttpClient httpClient;
	
	
	/**
	 * userName fills both UserName and Email, IdCard is sent as DevId, and RegisterSource is fixed
	 * at 1. On a JSONException the partly built object is still serialized.
	 */
	private String buildJson(){
		JSONObject json = new JSONObject();
        JSONObject personalInfo = new JSONObject();
		try {
			personalInfo.put("UserName", userName);
			personalInfo.put("Email", userName);
			personalInfo.put("PWD", password);
			personalInfo.put("Telephone", mobileNumber);
			personalInfo.put("DevId", IdCard);
			json.put("RegisterSource", 1);
			json.put("PerSonalInfo",personalInfo);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json.toString();
	}
	

	@Override
	public void run() {
		try {
			httpClient=new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URL);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setHeader("ClientID", clientId);
			List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
			// MD5 of the URL joined with KEY, so the token is the same for every registration.
			nameValues.add(new BasicNameValuePair("AuthToken", Md5Encoder
					.MD5Encode(URL + KEY)));
			// The client id travels twice, in the header and as a form field.
			nameValues.add(new BasicNameValuePair("ClientID", clientId));//传入自定义的ClientID
			nameValues.add(new BasicNameValuePair("Data", buildJson()));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8"));
			HttpResponse repsonse = null;
			repsonse = httpClient.execute(httpPost);
			if (repsonse.getStatusLine().getStatusCode() == 200) {
				EntityUtils.toString(repsonse
						.getEntity());
			}
			
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// httpClient is null only if creating DefaultHttpClient threw; otherwise its
			// connections are released even after an error.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

}
