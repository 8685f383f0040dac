/*
 * Sends upgrade progress events to the server through PackageInfoApi.report with ten positional
 * strings: download begin and end, recovery begin and end, a postponed update, and a third-party
 * upgrade result. Each public report method starts its own thread, so callers return at once and
 * failures appear only in the log. Most helpers take the current version from
 * UpdateManager.config, strip one trailing "t" or "m", and stamp times in yyyy-MM-dd HH:mm:ss.
 * reportIfBootCompleteFromRecovery reads the record kept by UpdateManager.packageManager and
 * reports its outcome; the record is deleted once that report is attempted.
 */
package app.upgrade2;

import android.content.Context;
import android.text.TextUtils;

import cn.drarito.framework.base.util.Logger;

import api.PackageInfoApi;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ReportAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import util.ResourceUtils;
import util.SpHelper;

import update.UpdateManager;

public class UpgradeReporter {
	private static final String TAG = "itvUpgrade";
	
	/**
	 * Begin report: startTime is now, endTime is empty, result is fixed at "1" and dlSpeed at "0".
	 * The package's update type goes in the last (segname) slot.
	 */
	private static void reportDownloadBegin(final ItvPackage itv) {
		try {
			String segname = itv.getUpdateType();
			String file_ver = itv.getPackageVersion();// 下载包的版本号
			int fileSize = itv.getPackageSize();// 下载包的大小
			String remarks = itv.getDescription();// 说明信息
			String file_size = String.valueOf(fileSize);
			String product = UpdateManager.config.currentVersion;
			// A null currentVersion throws here, is caught below and no report is sent.
			if (product.endsWith("t") || product.endsWith("m")) {
				// Strips one character only: "5.1.2t" becomes "5.1.2", while "5.1.2tm" becomes
				// "5.1.2t".
				product = product.substring(0, product.length() - 1);// 去掉结尾的t或者m
			}
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			// Each report builds its own formatter instead of sharing one across threads. The
			// fixed English locale keeps the text independent of device settings.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.ENGLISH);
			String startTime = format.format(date);
			String endTime = "";
			String result = "1";// 下载开始上报，结果上报1
			String dlSpeed = "0";// 下载速度上报0
			new PackageInfoApi().report(ReportAction.D_BEGIN.action, product, file_ver, startTime, endTime, result, file_size, dlSpeed, remarks, segname);
		} catch (Exception e) {
			Logger.e(TAG, "Exception report action : " + ReportAction.D_BEGIN.action);
			e.printStackTrace();
		}
	}
	
	public void onDestroy(){
		Logger.i(TAG, "destroy nothing");
	}
	
	/**
	 * Runs on a new thread so the network call does not block the caller; nothing waits for the
	 * thread.
	 */
	public void reportEndDownload(final ItvPackage itv) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				reportDownloadEnd(itv);
			}
		}).start();
	}

	/**
	 * Mirrors the begin report, except that endTime is now, startTime is empty, and result comes
	 * from itv.getStatus() instead of a fixed "1".
	 */
	private static void reportDownloadEnd(ItvPackage itv) {
		try {
			String segname = itv.getUpdateType();
			String result = itv.getStatus();// 下载结果
			String file_ver = itv.getPackageVersion();// 下载包的版本号
			String remarks = itv.getDescription();// 说明信息
			String file_size = String.valueOf(itv.getPackageSize());// 下载包的大小
			String dlSpeed = "0";// 下载速度上报0
			String product = UpdateManager.config.currentVersion;
			if (product.endsWith("t") || product.endsWith("m")) {
				product = product.substring(0, product.length() - 1);// 去掉结尾的t或者m
			}
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.ENGLISH);
			String endTime = format.format(date);
			String startTime = "";
			new PackageInfoApi().report(ReportAction.D_END.action, product, file_ver, startTime, endTime, result, file_size, dlSpeed, remarks, segname);
		} catch (Exception e) {
			Logger.e(TAG, "Report error, action : " + ReportAction.D_END.action);
			e.printStackTrace();
		}
	}
	
	public void reportEndRecovery(final Context context , final ItvPackage itv) {
		new Thread(new Runnable() {

            @Override
            public void run() {
            	reportRecoveryEnd(itv, context);
            }
        }).start();
	}
	
	/**
	 * Both version slots receive the stripped current version, because old_file_ver is set to
	 * product. The record file is deleted in finally, so it is removed even when building or
	 * sending the report throws.
	 */
	private static void reportRecoveryEnd(ItvPackage itv , Context context) {
		try {
			String product = UpdateManager.config.currentVersion;
			if (product.endsWith("t") || product.endsWith("m")) {
				product = product.substring(0, product.length() - 1);// 去掉结尾的t或者m
			}
			String old_file_ver = product;// 原版本号
			String remarks = itv.getDescription();// 说明信息
			String result = itv.getStatus();
			String file_size = String.valueOf(itv.getPackageSize());// 下载包的大小
			String dlSpeed = "0";// 下载速度上报0
			String segname = itv.getUpdateType();
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.ENGLISH);
			String endTime = format2.format(date);
			String startTime = "";
			new PackageInfoApi().report(ReportAction.U_END.action, product, old_file_ver, startTime,
					endTime, result, file_size, dlSpeed, remarks, segname);
		} catch (Exception e) {
			Logger.e(TAG, "Report error, action : " + ReportAction.U_END.action);
			e.printStackTrace();
		} finally {
		    //删除最后的升级记录文件
            UpdateManager.packageManager.deleteLastAppInfoFileOnExist(context);
        }
	}
	
	public void reportEndRecovery_ThirdParty(final Context context) {
		// Proceeds only when upgradeType is "3", factoryVersion is non-empty and a
		// NewVersion_ThirdParty value was saved.
		if("3"
				.equals(UpdateManager.config.upgradeType))	{
			if(!TextUtils.isEmpty(UpdateManager.config.factoryVersion)){
				String savedNewVersion = SpHelper.getStringSP(
						context,
						"NewVersion_ThirdParty");
				if(!TextUtils.isEmpty(savedNewVersion)){
					// The saved value is removed before the thread starts, so each saved version
					// is reported at most once, even if the report later fails.
					SpHelper.removeSavedSP(context,
							"NewVersion_ThirdParty");
					final String savedVersion = savedNewVersion;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if(!TextUtils.isEmpty(savedVersion)) {
									String result = "0";
									String remarks = "\u5347\u7ea7\u7ed3\u675f: \u5347\u7ea7\u5931\u8d25";
									// result is "1" only when the saved version equals the current
									// factoryVersion, and "0" otherwise.
									if(savedVersion.equals(UpdateManager.config.factoryVersion)){
										result = "1";
										remarks = "\u5347\u7ea7\u7ed3\u675f: \u5347\u7ea7\u6210\u529f";
									}
									long time = System.currentTimeMillis();
									Date date = new Date(time);
									SimpleDateFormat format2 = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
									String endTime = format2.format(date);
									String startTime = endTime;
									// factoryVersion fills the current-version slot and the saved
									// version fills the package-version slot. Start and end times
									// are equal, size and speed are "0", and segname is "3".
									new PackageInfoApi().report(
											ReportAction.U_END.action,
											UpdateManager.config.factoryVersion, savedVersion,
											startTime, endTime, result, "0",
											"0", remarks, "3");
								}
							} catch (Exception e) {
								Logger.e(TAG, "Report error, action : " + ReportAction.U_END.action);
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}
	}
	
	public void reportIfBootCompleteFromRecovery(Context context){
		/***检测是否存在上次的记录文件***/
		try {
			JSONObject recoveryInfo = null;
			// A parse failure of the record, or any other exception, is only logged.
			String last = UpdateManager.packageManager.getLastAppInfo(context);
			if(!ResourceUtils.empty(last)) {
				recoveryInfo = new JSONObject(last);
				// optBoolean returns false when "upgrade" is absent, so reporting is skipped. Only
				// the reporting path deletes the record, so in this case it stays on disk.
				boolean shouldReport = recoveryInfo.optBoolean("upgrade");
				if(shouldReport){
					reportEndRecovery(context,recoveryInfo);
				}else{
					Logger.d(TAG, "Recovery End Fail : Last App Info Is Exist,But 'upgrade'Not Found Or False");
				}
			}else{
				Logger.d(TAG,"Recovery End : Last App Info Is Null");
			}
		} catch (Exception e) {
			Logger.d(TAG, "Recovery End Error : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the recovery-end report from the saved JSON record rather than from an ItvPackage.
	 */
	public void reportEndRecovery(final Context context , final JSONObject recoveryInfo) {
		new Thread(new Runnable() {

            @Override
            public void run() {
            	try {
            		String oldVersion = recoveryInfo.optString("lastVersion");
		            String product = UpdateManager.config.currentVersion;
		            if(product.endsWith("t")||product.endsWith("m")){
		                product = product.substring(0, product.length()-1);// 去掉结尾的t或者m
		            }
		            String result = "0";// 下载结果 1为成功0为失败
		            // result is "1" when versionCompareUnequal(lastVersion, current) returns true.
		            // The check sees the raw lastVersion, before the empty-to-"unknown"
		            // substitution below.
		            if(UpdateManager.packageChecker.versionCompareUnequal(oldVersion, product)){
		                result = "1";
		            }
		            String remarks = "\u5347\u7ea7\u7ed3\u675f";// 说明信息
		            long startTimeI = recoveryInfo.optLong("startTime");
		            long endTimeI = System.currentTimeMillis();
		            // The speed slot carries elapsed whole seconds: a startTime of 1 000 000 ms
		            // and a current time of 1 125 000 ms give "125". A missing startTime reads as
		            // 0, so the value becomes the seconds since the epoch.
		            String dlSpeed = String.valueOf(Math.abs(endTimeI - startTimeI)/1000);// 下载上报执行时间
		            SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
					String startTime = dateFormat.format(new Date(startTimeI));
					String endTime = dateFormat.format(new Date(endTimeI));
					String up_type = recoveryInfo.optString("u_type");
                    String file_size = recoveryInfo.optString("file_size");
		            if(ResourceUtils.empty(oldVersion)){
		            	oldVersion = "unknown";
		            }
		            // Here the old version comes first and the current version second, the reverse
		            // of the order used by the download reports.
		            new PackageInfoApi().report(ReportAction.U_END.action, oldVersion, product, 
		                    startTime, endTime, result, file_size,dlSpeed, remarks,up_type);
            	} catch (Exception e) {
					Logger.e(TAG, "Report error, action : " + ReportAction.U_END.action);
					e.printStackTrace();
				} finally {
				    //删除最后的升级记录文件
		            UpdateManager.packageManager.deleteLastAppInfoFileOnExist(context);
		        }
            }
        }).start();
	}
    
    /**
     * Same shape as the download-begin report, but sent with the U_BEGIN action.
     */
    private static void reportRecoveryBegin(ItvPackage itv) {
        try {
            String remarks = itv.getDescription();
            // 说明信息
            String segname = itv.getUpdateType();
            String file_ver = itv.getPackageVersion();
            String file_size = String.valueOf(itv.getPackageSize());
            String product = UpdateManager.config.currentVersion;
            if(product.endsWith("t")||product.endsWith("m")){
                product = product.substring(0, product.length()-1);// 去掉结尾的t或者m
            }
            String startTime, endTime, result, dlSpeed;
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
            startTime = format2.format(date);
            endTime = "";
            result = "1"; 
            dlSpeed = "0";
            new PackageInfoApi().report(ReportAction.U_BEGIN.action, product, file_ver, startTime, endTime, result, file_size, dlSpeed, remarks, segname);

        } catch (Exception e) {
        	Logger.e(TAG, "Report error, action : " + ReportAction.U_BEGIN.action);
            e.printStackTrace();
        }
    }
    
	public void reportStartDownload(final ItvPackage itv) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				reportDownloadBegin(itv);
			}
		}).start();
	}
	
	/**
	 * Each call starts its own thread; nothing orders this report against the other reports.
	 */
	public void reportStartRecovery(final ItvPackage itv) {
		new Thread(new Runnable() {

            @Override
            public void run() {
                reportRecoveryBegin(itv);
            }
        }).start();
	}
	
	 /**
     * 延时更新
     */
    public void reportUpdateLater(final String remarks) {
        // Postponed-update report: segname is fixed at "4", both version slots hold the current
        // version, size is "0", and start equals end time.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String segname = "4"; // 升级模块编号
                    String product = UpdateManager.config.currentVersion;
                    if(product.endsWith("t")||product.endsWith("m")){
                        product = product.substring(0, product.length()-1);// 去掉结尾的t或者m
                    }
                    String file_ver = product;
                    String file_size = "0";// 下载包的大小
                    String startTime, endTime, result, dlSpeed;
                    long time = System.currentTimeMillis();
                    Date date = new Date(time);
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
                    startTime = format2.format(date);
                    endTime = startTime;
                    result = "1";
                    dlSpeed = "0";
                    new PackageInfoApi().report(ReportAction.LATER.action, product, file_ver, startTime, endTime, result, file_size, dlSpeed, remarks, segname);

                } catch (Exception e) {
                	Logger.e(TAG, "Report error, action : " + ReportAction.LATER.action);
                    e.printStackTrace();
                }
            }
        }).start();
        
    }
}
