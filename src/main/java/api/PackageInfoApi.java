/*
 * Builds parameter maps for the update server and sends them through UpdateManager's HTTP client,
 * returning the JSON from UpgradeResponseParser. getPackageInfo sends the app and device identity
 * from UpdateManager.config plus what started the query. report sends one progress record along
 * with mac, oid and model. Both methods read UpdateManager.config on every call, so it must be set
 * before either is used. Network and server failures surface as NetException or BisException.
 */
package api;

import android.text.TextUtils;

import app.upgrade.UpgradeRequestFormatter;
import app.upgrade.UpgradeResponseParser;

import cn.drarito.update.enums.AddressEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.NetException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import update.UpdateConfigBuilder;
import update.UpdateManager;

/**
 * Client of the update server: the package query (VersionQuery.ashx) and the progress reports
 * (UpdateReport.ashx), both GET with base64 "data=" and a base64 JSON reply.
 */
public class PackageInfoApi {

	private static String host() {
		UpdateConfigBuilder config = UpdateManager.config;
		// TextUtils.isEmpty treats null and "" alike, so either falls back to defaultHost.
		return TextUtils.isEmpty(config.host) ? config.defaultHost : config.host;
	}

	private static String value(String s) {
		// Nulls become empty strings, so every key is always sent, even when its config value is
		// unset.
		return s == null ? "" : s;
	}

	private static Map<String, String> clientParams() {
		UpdateConfigBuilder config = UpdateManager.config;
		// A LinkedHashMap keeps the parameters in the order they are put, so the formatter
		// receives them in this order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("appname", value(config.appName));
		params.put("version", value(config.currentVersion));
		params.put("oid", value(config.oid));
		params.put("type", value(config.upgradeType));
		params.put("application", value(config.applicationName));
		params.put("model", value(config.productModel));
		params.put("chiptype", value(config.chipType));
		params.put("img", value(config.img));
		params.put("mac", value(config.mac));
		params.put("mcid", value(config.mcid));
		params.put("uid", value(config.uid));
		params.put("cityid", value(config.cityId));
		params.put("ukey", value(config.ukey));
		return params;
	}

	/**
	 * The package the server offers this client. startBy: what started the query.
	 */
	public JSONObject getPackageInfo(String startBy) throws NetException, BisException {
		Map<String, String> params = clientParams();
		// Put after the shared client parameters, so startby comes last in the map.
		params.put("startby", value(startBy));
		return UpdateManager.httpClientFactory.getCreate().request(new UpgradeRequestFormatter(),
				new UpgradeResponseParser(), host() + AddressEnum.UPDATE.path, params);
	}

	/**
	 * One step of a download or install (see ReportAction).
	 */
	public JSONObject report(String action, String product, String fileVer, String startTime,
			String endTime, String result, String fileSize, String speed, String remarks,
			String segname) throws NetException, BisException {
		// The map is built fresh rather than from clientParams, so a report carries only these
		// fields plus mac, oid and model.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("action", value(action));
		params.put("product", value(product));
		params.put("file_ver", value(fileVer));
		params.put("start_time", value(startTime));
		params.put("end_time", value(endTime));
		params.put("result", value(result));
		params.put("file_size", value(fileSize));
		params.put("speed", value(speed));
		params.put("remarks", value(remarks));
		params.put("segname", value(segname));
		params.put("mac", value(UpdateManager.config.mac));
		params.put("oid", value(UpdateManager.config.oid));
		params.put("model", value(UpdateManager.config.productModel));
		return UpdateManager.httpClientFactory.getCreate().request(new UpgradeRequestFormatter(),
				new UpgradeResponseParser(), host() + AddressEnum.REPORT.path, params);
	}
}
