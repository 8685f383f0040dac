/*
 * Holds app-wide client details: a device model chosen once at construction and a user name kept
 * in app preferences, joined into the user-agent string that the senders in this package attach to
 * their messages. init must run with a non-null context before getInstance, which returns null
 * until then. refreshData copies global key/value data into the same preferences that getUserName
 * and getValue read.
 */
package app.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import config.ConfigReader;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;
import java.util.Properties;

public class ClientInfo {
	private Context context = null;
	private String deviceModel = null;
	private String userAgent = null;
	private final long startTime = 0L;
	private static ClientInfo instance;

	/**
	 * A non-empty device_model property from the system config file wins; otherwise the build
	 * model is used with its spaces removed, so "Model X 2" becomes "ModelX2".
	 */
	private ClientInfo(Context context) {
		this.context = context;
		Properties prop = ConfigReader.readConfigFromSysEtc();
		if (prop != null) {
			this.deviceModel = prop.getProperty("device_model");
		}
	    if (StringUtils.isEmpty(deviceModel)) {
	        this.deviceModel = android.os.Build.MODEL.replace(" ", "");
	    }
	}

	public Context getContext() {
		return context;
	}

	private String getAppVersion() {
		PackageManager packageManager = this.context.getPackageManager();
		String appVersion = "";
		try {
			appVersion = packageManager.getPackageInfo(
					this.context.getPackageName(), 0).versionName;
			// Drops the final character of versionName, so 5.2.1 yields 5.2.
			appVersion = appVersion.substring(0, appVersion.length() - 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	public static ClientInfo getInstance() {
		return instance;
	}

	public static void init(Context context) {
		if (context != null) {
			instance = new ClientInfo(context);
		}
	}


	/**
	 * Builds "itv|android|2|model|version|user", with "Anonymous" when no user id is stored.
	 */
	public String getUserAgent() {
		// Reads the user through the singleton rather than this instance, so the singleton's
		// context picks the preferences that are read.
		String userName = getInstance().getUserName();
		if (StringUtils.isEmpty(userName)) {
	        this.userAgent = String.format("itv|android|2|%s|%s|%s", deviceModel, getAppVersion(), "Anonymous");
	    } else {
	        this.userAgent = String.format("itv|android|2|%s|%s|%s", deviceModel, getAppVersion(), userName);
	    }
		return this.userAgent;
	}

	public String getUserName() {
		// Both reads hit the same preference key and differ only in the second's default; a
		// non-empty value is written back unchanged.
		String userName = getValue("cn.drarito.api.config.auth.USER_ID");
		if (StringUtils.isEmpty(userName)) {
			userName = AppPreferences.getInstance(context).getStringSP("cn.drarito.api.config.auth.USER_ID", "");
		} else {
			AppPreferences.getInstance(context).saveStringSP("cn.drarito.api.config.auth.USER_ID", userName);
		}
		return userName;
	}

	public String getValue(String key) {
		String value = AppPreferences.getInstance(context).getStringSP(key, null);
		Logger.i("itvapp", "getValue " + key + " = " + value);
	    return value;
	}

	/**
	 * 刷新全局数据
	 */
	public void refreshData() {
		if (ItvContext.getAllData() != null && !ItvContext.getAllData().isEmpty()) {
			for (Map.Entry<String, String> entry : ItvContext.getAllData().entrySet()) {
				if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
					AppPreferences.getInstance(context).saveStringSP(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
