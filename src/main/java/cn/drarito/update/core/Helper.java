/*
 * Supports an upgrade flow by deciding whether a cached package can be used. It does this by
 * comparing the local version, the cached package info and the server package, checks package
 * files by MD5 or by existence, compares package metadata and formats the upgrade notice. All of
 * it reads shared static state on UpdateManager (config, packageManager, downloader, decryptor),
 * so that state must be set before these methods are called. checkExist can stop the downloader
 * and decryptor and delete package files when it finds the cache stale.
 */
package cn.drarito.update.core;

import cn.drarito.framework.base.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.tool.CipherTool;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.drarito.mobile.tv.utils.StringUtils;

import util.ResourceUtils;
import util.MathUtil;

import update.UpdateManager;

/**
 * 助手
 * 
 */
public class Helper {
	private static final String TAG="itvUpgrade";

	/**
	 * Strips every non-digit and parses what remains, so "1.2.3" becomes 123; empty input gives 0.
	 */
	private int extractVersionNumber(String versionName) {
		if (StringUtils.isEmpty(versionName)) {
			return 0;
		}
		Pattern p = Pattern.compile("[^0-9]");
		Matcher m = p.matcher(versionName);
		String result = m.replaceAll("").trim();
		return StringUtils.toInt(result);
	}

	/**
	 * Returns old minus new for each part of a three-part dotted version, after dropping one
	 * trailing "t" or "m". For example, new "1.2.3" and old "1.4.0t" give {0, 2, -3}. Equal
	 * strings, part counts other than three, or non-numeric parts give {0, 0, 0}.
	 */
	private int[] versionDifference(String newVersion, String oldVersion) {
		int[] difference = { 0, 0, 0 };
		try {
			if (TextUtils.equals(newVersion, oldVersion)) {
				return difference;
			}
			if (ResourceUtils.empty(newVersion)) {
				// An empty version is treated as 0.0.0, so comparing against it yields the other
				// version's parts.
				newVersion = "0.0.0";
			}
			if (ResourceUtils.empty(oldVersion)) {
				oldVersion = "0.0.0";
			}
			if (newVersion.endsWith("t") || newVersion.endsWith("m")) {
				newVersion = newVersion.substring(0, newVersion.length() - 1);
			}
			if (oldVersion.endsWith("t") || oldVersion.endsWith("m")) {
				oldVersion = oldVersion.substring(0, oldVersion.length() - 1);
			}
			String nvs[] = newVersion.split("\\.");
			String ovs[] = oldVersion.split("\\.");
			if (nvs.length != 3 || ovs.length != 3) {
				return difference;
			} else {
				difference[0] = Integer.parseInt(ovs[0]) - Integer.parseInt(nvs[0]);
				difference[1] = Integer.parseInt(ovs[1]) - Integer.parseInt(nvs[1]);
				difference[2] = Integer.parseInt(ovs[2]) - Integer.parseInt(nvs[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "Version Difference Get Error!");
			return new int[] { 0, 0, 0 };
		}
		return difference;
	}

	/**
	 * Returns true only when the cached package may be installed. With no cached package info, the
	 * result is just the MD5 check of the remote package's file. Otherwise the cached version and
	 * the server version must both be non-empty and differ from the local version, the cache must
	 * be current, and a package file must be present.
	 */
	public boolean checkExist(Context context, ItvPackage remoteInfo) {
		boolean canStart = false;
		ItvPackage itvPackage = UpdateManager.packageManager.getPackageInfo(context);
		if (itvPackage == null) {
			canStart = checkPackage(remoteInfo);
		} else {
			boolean versionCompare = false, versionCache = false, packageCheck = false;
			String versionCacheStr = itvPackage.getPackageVersion();
			String versionLocal = "";
		
			String versionServer = remoteInfo.getPackageVersion();
			// In upgrade mode "3", factoryVersion is used as the local version.
			if ("3".equals(UpdateManager.config.upgradeType)) {
				versionLocal = UpdateManager.config.factoryVersion;
			} else {
				versionLocal = UpdateManager.config.currentVersion;
			}
			Logger.d(TAG, "versionCache " + versionCacheStr);
			Logger.d(TAG, "versionLocal " + versionLocal);
			Logger.d(TAG, "versionServer " + versionServer);
			versionCompare = versionCompareHigher(versionLocal, versionCacheStr); // 缓存包与本地版本不同
			// Each early return leaves canStart false.
			if (!versionCompare) {
				return canStart;
			}
			// 版本校验 1.缓存包与本地不同 2.服务与本地不同
			versionCompare = versionCompareHigher(versionLocal, versionServer); // 服务包与本地版本不同
			if (!versionCompare) {
				return canStart;
			}
			boolean equalsVersion = ResourceUtils.equal(versionServer, versionCacheStr); // 包相同
			boolean canCompare = versionCompareHigher(versionCacheStr, versionServer); // 包新
			// The server version is non-empty here, so !canCompare holds only when the server
			// version string equals the cached one.
			versionCache = equalsVersion || !canCompare; // 最新
			if (!versionCache) { // 非最新
				// With a stale cache, downloading and decrypting are stopped and every file under
				// the remote package name is deleted, and false is returned.
				Logger.i(TAG,  "package info cache not newest,delete all");
				// 取消加载
				if (null != UpdateManager.downloader) {
					UpdateManager.downloader.stop();
				}
				// 取消加载
				if (null != UpdateManager.decryptor) {
					UpdateManager.decryptor.stop();
				}
				// 删除安装包
				UpdateManager.packageManager.deleteAll(remoteInfo.getPackageName());
				return canStart;
			}
			packageCheck = checkPackage(remoteInfo); // 包存在
			// 加密包是否存在
			String packageName = itvPackage.getPackageName();
			boolean isEncryptExist = UpdateManager.packageManager.encryptPackageAvailableAndExist(packageName);
			// 包必须存在 (普通包 或者 加密包)
			canStart = versionCache && (packageCheck || isEncryptExist);
		}
		return canStart;
	}

	/**
	 * Builds the file name from the package name plus its suffix, takes the file's MD5 and
	 * compares both sums after lowercasing. Returns false when both sums are empty, and returns
	 * false with a log entry when any step throws.
	 */
	public boolean checkPackage(ItvPackage remoteInfo) {
		boolean canInstall = false;
		try {
			// 安装包md5验证
			String md5Remote = remoteInfo.getPackageMD5sum();
			// 本地安装包md5
			String packageName = remoteInfo.getPackageName() + remoteInfo.getPackageSuffix();
			File itvPackage = UpdateManager.packageManager.getUpdatePackage(packageName);
			// Lowercasing with Locale.ENGLISH makes the comparison case-insensitive whatever the
			// device locale is.
			String md5Local = CipherTool.getMD5Sum(itvPackage); String filemd5Remote = ResourceUtils.empty(md5Remote) ? null : md5Remote.toLowerCase(Locale.ENGLISH); String filemd5Local =
			 ResourceUtils.empty(md5Local) ? null : md5Local.toLowerCase(Locale.ENGLISH); canInstall = 	 !ResourceUtils.empty(filemd5Remote) || !ResourceUtils.empty(filemd5Local) ? 	ResourceUtils.equal(filemd5Remote, filemd5Local) : false;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, e.getMessage());
		}
		return canInstall;
	}

	/**
	 * 必要参数校验
	 */
	public void checkParams(String... params) throws BisException {
		// Fails on the first null or empty argument; a call with no arguments passes.
		boolean hasNull = false;
		for (String param : params) {
			if (TextUtils.isEmpty(param)) {
				hasNull = true;
				break;
			}
		}
		if (hasNull) {
			Logger.e(TAG, "Necessary Parameters Checked Contains Null!!!");
			throw new BisException(ExceptionEnum.ExcBis, "package_info_request_fail");
		}
	}

	/**
	 * 第三方安装包检查(有无)
	 * 
	 */

	public ThirdPartyEnum checkThirdPartyPkgExist(Context context, ItvPackage remoteInfo) {
		// The zip is checked first, so ZIP_EXIST wins when both kinds exist. The zip lookup uses
		// the remote package name, while the encrypted lookup uses the cached one.
		ItvPackage itvPackage = UpdateManager.packageManager.getPackageInfo(context);
		if (null == itvPackage) {
			return ThirdPartyEnum.NOT_EXIST;
		}
		// 普通安装包验证
		boolean packageExist = checkThirdZipPkg(remoteInfo);
		Logger.d(TAG, "normal package exist : " + packageExist);
		// 加密包是否存在
		String packageName = itvPackage.getPackageName();
		boolean isEncryptExist = UpdateManager.packageManager.encryptPackageAvailableAndExist(packageName);
		Logger.d(TAG, "encrypt package exist : " + isEncryptExist);

		if (packageExist) {
			return ThirdPartyEnum.ZIP_EXIST;
		} else if (isEncryptExist) {
			return ThirdPartyEnum.IMGS_EXIST;
		} else {
			return ThirdPartyEnum.NOT_EXIST;
		}
	}

	public enum ThirdPartyEnum {
		IMGS_EXIST, ZIP_EXIST, NOT_EXIST;
	}

	/**
	 * 第三方压缩包检查
	 * 
	 */
	public boolean checkThirdZipPkg(ItvPackage remoteInfo) {
		// Checks only that the file exists, with no checksum.
		File thirdZip = UpdateManager.packageManager.getThirdZipPkg(remoteInfo.getPackageName());
		boolean packageExist = thirdZip.exists();
		return packageExist;
	}

	/**
	 * 包对比
	 */
	public boolean comparePackage(Context context, ItvPackage remoteInfo) {
		Logger.i(TAG,  "package size,url,md5 compare");
		// The stored info may be null, and the overload then returns false.
		ItvPackage itvPackage = UpdateManager.packageManager.getPackageInfo(context);
		return comparePackage(itvPackage, remoteInfo);
	}

	/**
	 * 格式化升级包说明
	 */
	public String formatDescription(Context context, ItvPackage remoteInfo) {
		StringBuffer sb = new StringBuffer();
		sb.append(ResourceUtils.getResString(context, "have_a_new_upgrade_package")).append("\n").append("\r").append("\r");
		String versionLocal = UpdateManager.config.currentVersion;
		// The suffix is stripped for display only; the config value itself is unchanged.
		if (versionLocal.endsWith("t") || versionLocal.endsWith("m")) {// 展示的版本号不包含后缀
			versionLocal = versionLocal.substring(0, versionLocal.length() - 1);
		}
		sb.append(ResourceUtils.getResString(context, "current_version") + versionLocal).append("\n").append("\r").append("\r")
				.append(ResourceUtils.getResString(context, "new_version") + remoteInfo.getPackageVersion()).append("\n")
				.append(ResourceUtils.getResString(context, "notice")).append("\n").append("\r").append("\r");
		String details = remoteInfo.getPackageDescription();
		// Each CRLF in the description becomes CRLF followed by two CRs, matching the spacing
		// after the heading lines; an empty description adds nothing.
		details = ResourceUtils.empty(details) ? "" : details.replace("\r\n", "\r\n\r\r");
		sb.append(details);
		return sb.toString();
	}

	/**
	 * 版本比较
	 * 
	 * @return version 非空且与 baseVersion 不同
	 */
	public boolean versionCompareHigher(String baseVersion, String version) {
		// Order is ignored: ("1.0.0", "0.9.0") also returns true, because only non-emptiness and
		// inequality are tested.
		boolean higher = false;
		if (!StringUtils.isEmpty(version) && !version.equals(baseVersion)) {
			higher = true;
		}
		return higher;
	}

	/**
	 * 版本号是否不同
	 */
	public boolean versionCompareUnequal(String baseVersion, String version) {
		boolean unequal = false;
		try {
			// versionDifference returns zeros for malformed versions, so they count as equal here.
			int[] differs = versionDifference(baseVersion, version);
			if (differs[0] != 0) {
				return true;
			}
			if (differs[1] != 0) {
				return true;
			}
			if (differs[2] != 0) {
				return true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "Version Compare Unequal Error!");
			e.printStackTrace();
		}
		return unequal;
	}

	/**
	 * 包比较
	 * 
	 * @param pLocal
	 *            本地
	 * @param pRemote
	 *            服务器
	 * @return 大小、md5、地址是否一致
	 */
	public boolean comparePackage(ItvPackage pLocal, ItvPackage pRemote) {
		// Size, then MD5, then URL are compared, stopping at the first mismatch; TextUtils.equals
		// treats two nulls as equal.
		boolean hasPackage = false;
		if (pLocal != null && pRemote != null) {
			int sizeLocal = pLocal.getPackageSize();
			int sizeRemote = pRemote.getPackageSize();
			Logger.d(TAG, "size " + sizeLocal + " : " + sizeRemote);
			if (sizeLocal == sizeRemote) {
				String md5Local = pLocal.getPackageMD5sum();
				String md5Remote = pRemote.getPackageMD5sum();
				Logger.d(TAG, "md5 " + md5Local + " : " + md5Remote);
				if (TextUtils.equals(md5Local, md5Remote)) {
					String urlLocal = pLocal.getPackageUrl();
					String urlRemote = pRemote.getPackageUrl();
					Logger.d(TAG, "address " + urlLocal + " : " + urlRemote);
					if (TextUtils.equals(urlLocal, urlRemote)) {
						hasPackage = true;
					}
				}
			}
		}
		return hasPackage;
	}

	/**
	 * 第三方安装包版本比较
	 */
	public boolean thirdPkgVersionCompare(String newPkgVersion, String succPkgVersion) {
		// True only when the new version is strictly greater, so an equal version returns false.
		return compareVersionParts(newPkgVersion, succPkgVersion) > 0;
	}

	/**
	 * Compares runs of digits left to right as numbers and counts a missing run as 0. For example,
	 * "1.10" against "1.9" gives 10 > 9, so 1, and "1.2" against "1.2.0" gives 0. A null input is
	 * read as empty.
	 */
	private int compareVersionParts(String a, String b) {
		Matcher ma = Pattern.compile("[0-9]+").matcher(a == null ? "" : a);
		Matcher mb = Pattern.compile("[0-9]+").matcher(b == null ? "" : b);
		while (true) {
			boolean ha = ma.find();
			boolean hb = mb.find();
			if (!ha && !hb) {
				return 0;
			}
			int va = ha ? extractVersionNumber(ma.group()) : 0;
			int vb = hb ? extractVersionNumber(mb.group()) : 0;
			if (va != vb) {
				return va > vb ? 1 : -1;
			}
		}
	}

	/**
	 * bytes转换为MB,默认返回0
	 */
	public int reduceValue(long bytes, int scale) {
		// Byte counts of zero or below return 0, and a negative scale is clamped to 0.
		if (bytes <= 0) {
			return 0;
		}

		if (scale < 0) {
			scale = 0;
		}
		// 1048576 is the number of bytes in one MiB. intValue truncates the quotient, so 1,572,864
		// bytes (1.5 MiB) returns 1.
		var dValue = MathUtil.divide(bytes, 1048576L, scale, BigDecimal.ROUND_HALF_EVEN);
		return Double.valueOf(dValue).intValue();
	}

	/**
	 * Nothing to release: the class holds no instance state.
	 */
	public void onDestroy() {
	}

}
