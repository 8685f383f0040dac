/*
 * Holds one upgrade package's description, filled either from the update server's JSON by
 * parsePackageJson or rebuilt from a Parcel by CREATOR, plus per-update state such as paths, type,
 * way and error text that callers set afterward. Both building paths go through the setters, so
 * setPackageName's dependence on UpdateManager.config applies to each of them. writeToParcel and
 * createFromParcel must keep the same field order. Only the fifteen server-side fields travel
 * through a Parcel; the other nine come back at their defaults.
 */
package cn.drarito.update.core.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.drarito.update.enums.Way;

import org.json.JSONObject;

import util.ResourceUtils;

import update.UpdateManager;

/**
 * Package（升级源）的实体类.
 */
public class ItvPackage implements Parcelable {

	private String packageName = null; // 程序包名
	private String packageType = null; // 包类型
	private String packageVersion = null; // 包版本号
	private String packageMD5sum = null; // 消息摘要
	private String packageUrl = null; // 包下载地址
	private int packageSize = 0; // 程序包大小
	private String packageMsg = null; // 包消息
	private String packageDescription = null; // 包描述
	/**
	 * Starts at -1, but parsePackageJson stores 0 when the JSON has no "status" key, because
	 * optInt falls back to 0; packageSilent behaves the same way.
	 */
	private int packageStatus = -1; // 包状态
	/**
	 * The 600 default survives only for objects not built by parsePackageJson, which always
	 * overwrites it, so a JSON without "interval" yields 0.
	 */
	private long packageInterval = 600; // 升级时间间隔（默认600）
	private int packageSilent = -1; // 是否静默升级标志
	/**
	 * necessary, communityPkgName and isCommunity come from JSON keys of the same names;
	 * packageSuffix comes from "suffix" or, failing that, from the URL.
	 */
	private int necessary = 0;
	private String communityPkgName = null;
	private int isCommunity = 0;
	private String packageSuffix = null;

	/**
	 * None of the fields from here down is read from JSON or written to a Parcel; they are set by
	 * callers after construction.
	 */
	private String packageExistPath = null; 	// 升级包存在路径
	private String factoryUpdatePath = null;
	private String updateType = null; 			// 升级类型
	private String description = null; 			// 升级包描述
	private String status = null; 				// 升级包状态
	private Way way = null; 					// 升级方式
	private String jsonString = null; 			// 请求升级服务器的参数
	private String errorMsg = null; 			// 失败信息
	private boolean changeDescription = false;

	/**
	 * Returns null for null input. Missing keys do not fail: optString gives an empty string and
	 * optInt gives 0, and every setter is called, so defaults such as interval 600 and status -1
	 * are replaced.
	 */
	public static ItvPackage parsePackageJson(JSONObject json) {
		if (json == null) {
			return null;
		}

		ItvPackage pkg = new ItvPackage();
		pkg.setPackageName(json.optString("name"));
		pkg.setPackageType(json.optString("type"));
		pkg.setPackageVersion(json.optString("version"));
		pkg.setPackageMD5sum(json.optString("md5sum"));
		pkg.setPackageSize(json.optInt("size"));
		pkg.setPackageStatus(json.optInt("status"));
		pkg.setPackageMsg(json.optString("msg"));
		pkg.setPackageDescription(json.optString("description"));
		pkg.setPackageSilent(json.optInt("silent"));
		pkg.setPackageInterval(json.optInt("interval"));

		pkg.setNecessary(json.optInt("necessary"));
		pkg.setCommunityPkgName(json.optString("communityPkgName"));
		pkg.setIsCommunity(json.optInt("isCommunity"));

		String url = json.optString("url");
		String suffix = json.optString("suffix");
		pkg.setPackageUrl(url);
		if (!ResourceUtils.empty(suffix)) {
			pkg.setPackageSuffix(suffix);
		} else if (!ResourceUtils.empty(url)) {
			int dotIndex = url.lastIndexOf(".");
			if (dotIndex >= 0) {
				pkg.setPackageSuffix(url.substring(dotIndex));
			}
		}

		return pkg;
	}

	public String getCommunityPkgName() {
		return communityPkgName;
	}

	public String getDescription() {
		return description;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getFactoryUpdatePath() {
		return factoryUpdatePath;
	}

	public int getIsCommunity() {
		return isCommunity;
	}

	public String getJsonString() {
		return jsonString;
	}

	public int getNecessary() {
		return necessary;
	}

	public String getPackageDescription() {
		return packageDescription;
	}

	public String getPackageExistPath() {
		return packageExistPath;
	}

	public long getPackageInterval() {
		return packageInterval;
	}

	public String getPackageMD5sum() {
		return packageMD5sum;
	}

	public String getPackageMsg() {
		return packageMsg;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getPackageSilent() {
		return packageSilent;
	}

	public int getPackageSize() {
		return packageSize;
	}

	public int getPackageStatus() {
		return packageStatus;
	}

	public String getPackageSuffix() {
		return packageSuffix;
	}

	public String getPackageType() {
		return packageType;
	}

	public String getPackageUrl() {
		return packageUrl;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public String getStatus() {
		return status;
	}

	public String getUpdateType() {
		return updateType;
	}

	public Way getWay() {
		return way;
	}

	public boolean isChangeDescription() {
		return changeDescription;
	}

	public void setChangeDescription(boolean changeDescription) {
		this.changeDescription = changeDescription;
	}

	public void setCommunityPkgName(String communityPkgName) {
		this.communityPkgName = communityPkgName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFactoryUpdatePath(String factoryUpdatePath) {
		this.factoryUpdatePath = factoryUpdatePath;
	}

	public void setIsCommunity(int isCommunity) {
		this.isCommunity = isCommunity;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public void setNecessary(int necessary) {
		this.necessary = necessary;
	}

	public void setPackageDescription(String packageDescription) {
		this.packageDescription = packageDescription;
	}

	public void setPackageExistPath(String packageExistPath) {
		this.packageExistPath = packageExistPath;
	}

	public void setPackageInterval(long packageInterval) {
		this.packageInterval = packageInterval;
	}

	public void setPackageMD5sum(String packageMD5sum) {
		this.packageMD5sum = packageMD5sum;
	}

	public void setPackageMsg(String packageMsg) {
		this.packageMsg = packageMsg;
	}

	/**
	 * Requires UpdateManager.config to be set, since it is read on every call, including from
	 * parsePackageJson and createFromParcel. When its upgradeType is "3" the given name is ignored and
	 * "ItvFactoryUpgrade" is stored.
	 */
	public void setPackageName(String packageName) {
		if ("3".equals(UpdateManager.config.upgradeType)) {
			this.packageName = "ItvFactoryUpgrade";
		} else {
			this.packageName = packageName;
		}
	}

	public void setPackageSilent(int packageSilent) {
		this.packageSilent = packageSilent;
	}

	public void setPackageSize(int packageSize) {
		this.packageSize = packageSize;
	}

	public void setPackageStatus(int packageStatus) {
		this.packageStatus = packageStatus;
	}

	public void setPackageSuffix(String packageSuffix) {
		this.packageSuffix = packageSuffix;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	public void setPackageUrl(String packageUrl) {
		this.packageUrl = packageUrl;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public void setWay(Way way) {
		this.way = way;
	}

	@Override
	public int describeContents() {
		// Reports no special contents, as only strings and numbers are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(packageDescription);
		out.writeLong(packageInterval);
		out.writeString(packageMD5sum);
		out.writeString(packageMsg);
		out.writeString(packageName);
		out.writeInt(packageSilent);
		out.writeInt(packageStatus);
		out.writeString(packageType);
		out.writeString(packageUrl);
		out.writeInt(packageSize);
		out.writeString(packageVersion);
		out.writeInt(necessary);
		out.writeString(communityPkgName);
		out.writeInt(isCommunity);
		out.writeString(packageSuffix);
	}

	public static final Creator<ItvPackage> CREATOR = new Creator<ItvPackage>() {

		@Override
		public ItvPackage createFromParcel(Parcel source) {
			// Fields outside the written fifteen keep their defaults here, for example updateType
			// stays null and changeDescription stays false.
			ItvPackage pkg = new ItvPackage();
			pkg.setPackageDescription(source.readString());
			pkg.setPackageInterval(source.readLong());
			pkg.setPackageMD5sum(source.readString());
			pkg.setPackageMsg(source.readString());
			pkg.setPackageName(source.readString());
			pkg.setPackageSilent(source.readInt());
			pkg.setPackageStatus(source.readInt());
			pkg.setPackageType(source.readString());
			pkg.setPackageUrl(source.readString());
			pkg.setPackageSize(source.readInt());
			pkg.setPackageVersion(source.readString());
			pkg.setNecessary(source.readInt());
			pkg.setCommunityPkgName(source.readString());
			pkg.setIsCommunity(source.readInt());
			pkg.setPackageSuffix(source.readString());

			return pkg;
		}

		@Override
		public ItvPackage[] newArray(int size) {
			// Part of the Parcelable contract for unparcelling typed arrays; the elements start as
			// null.
			return new ItvPackage[size];
		}
	};
}
