/*
 * Runs a background service that periodically asks a server for update package info. Depending on
 * the returned way, it prompts to install a package already on disk, downloads and decrypts a
 * newer one, or stages a third-party zip. A java.util.Timer runs PollTask off the main thread, and
 * each poll calls requestPackageInfo, branches on the Way it set, then reschedules through
 * updateInterval or schedulePeriod, so the server's interval steers the next poll. Download,
 * decryption, MD5 check and prompt run in sequence, with failures thrown back to PollTask, whose
 * catch picks the next period. State is shared through static UpdateManager fields and this
 * service's itvPackage, timer and period fields.
 */
package cn.drarito.update.core.backstage;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.download.OtaDownloader;
import app.download.PackageDecryptor;
import app.net.UpdateProgressListener;
import app.update.ui.LoaderDialog;
import app.update.ui.TipsDialog;
import app.upgrade2.UpgradePackageManager;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.util.Logger;
import api.PackageInfoApi;
import cn.drarito.update.core.Helper;
import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.enums.Way;
import cn.drarito.update.exception.AbsException;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.FileException;
import cn.drarito.update.exception.NetException;
import cn.drarito.update.tool.SystemUtil;
import cn.drarito.update.tool.CipherTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import upgrade.UpgradeInstaller;
import online.OnlineUpdater;
import update.UpdateConfigBuilder;
import update.UpdateManager;

/**
 * Polling starts only from onStartCommand actions, and only after onCreate found a non-null
 * UpdateManager.config.
 */
public class UpdateService extends Service {
	/**
	 * One poll cycle, run on the Timer's own thread. A fresh instance is built on every
	 * schedulePeriod call because a cancelled TimerTask cannot be scheduled again.
	 */
	public class PollTask extends TimerTask {
		@Override
		public void run() {
			// With no network the cycle does nothing and does not reschedule, so the existing
			// timer simply fires again after currentPeriod.
			if (SystemUtil.isNetAvailable(UpdateService.this)) {
				// Declared outside the try so the catch blocks can read it. It stays null when
				// requestPackageInfo throws, and updateInterval(null) then reuses the current
				// intervalMillis.
				ItvPackage itvPackage = null;
				try {
					
					//轮询任务，请求packageInfo
					itvPackage = requestPackageInfo(1);
					
					// 根据更新方式处理
					Way way = itvPackage.getWay();
					// INSTALL_EXIST means checkExist already found the package on disk, so only
					// the install prompt is needed.
					if (way == Way.INSTALL_EXIST) {
						Logger.i(LOG_TAG, "update package exist");
						tipsInstall(itvPackage);
					} else if (way == Way.INSTALL_REQUEST) {
						// A newer apk version: the raw JSON is saved through packageManager before
						// requestPackage downloads or prompts.
						Logger.i(LOG_TAG, "update package request");
						String jsonStr = itvPackage.getJsonString();
						UpdateManager.packageManager.savePackageInfo(UpdateService.this,jsonStr);
						requestPackage(itvPackage);
					} else if (way == Way.INSTALLED) {
						Logger.i(LOG_TAG, "update package installed is newest");
					} else if (way == Way.INSTALL_THIRD_PARTY) {
						// 判断zip包是否存在
						Enum<?> exist = UpdateManager.packageChecker.checkThirdPartyPkgExist(UpdateService.this, itvPackage);
						// The three-state check is repeated after each download or decryption
						// step, so one poll can move forward: NOT_EXIST leads to download,
						// IMGS_EXIST to decryption, ZIP_EXIST to the copy. If a download leaves
						// images but no zip, decryption is not done in the same pass; the next
						// poll sees IMGS_EXIST.
						Logger.i(LOG_TAG, "INSTALL_THIRD_PARTY checkExist " + exist.toString());
						// 如果zip包不存在，则需要下载
						if (exist == Helper.ThirdPartyEnum.NOT_EXIST) {
							// 保存更新包信息
							String jsonStr = itvPackage.getJsonString();
							UpdateManager.packageManager.savePackageInfo(UpdateService.this, jsonStr);
							// 下载文件
							downloadFactoryUpgrade(itvPackage);
							// Re-checked after downloading; only a ZIP_EXIST result lets the copy
							// below run in this pass.
							exist = UpdateManager.packageChecker.checkThirdPartyPkgExist(UpdateService.this, itvPackage);
						} else if (exist == Helper.ThirdPartyEnum.IMGS_EXIST) {
							// 解密
							UpdateManager.decryptor.decryptThirdPartyPackage(UpdateService.this, itvPackage);
							exist = UpdateManager.packageChecker.checkThirdPartyPkgExist(UpdateService.this, itvPackage);
						}
						// zip包已存在，复制文件
						if (exist == Helper.ThirdPartyEnum.ZIP_EXIST) {
							// Copies the zip to the configured update directory and verifies its
							// MD5 against the server value.
							boolean result = prepareThirdPartyZip(itvPackage);
							// 拷贝成功，弹出提示框
							if (result) {
								Logger.i(LOG_TAG,"tips install " + itvPackage.toString());
								tipsThirdPartyInstall(itvPackage);
								// Polling stops once the third-party prompt is shown, and the
								// return skips updateInterval, so no new timer is created.
								stopTimer();
								return;
							}else{  //拷贝失败，准备要删除解压包
								Logger.i(LOG_TAG, "delete error zip");
								// A failed copy or MD5 mismatch removes the package's third-party
								// files; polling then continues at the server interval.
								UpdateManager.packageManager.deleteAllThirdPkg(itvPackage.getPackageName());
							}
						}
					}
					// Reached by every path except a successful third-party prompt. It reschedules
					// to the server interval, e.g. packageInterval 600 becomes 600000 ms.
					updateInterval(itvPackage);
				} catch (NetException e) {
					// Network failures reschedule with defaultPeriod from the config instead of a
					// server value.
					e.printStackTrace();
					UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
					if (progressListener != null) {
						progressListener.failure(e);
					}
					// 如果为网络异常则默认时间轮询
					schedulePeriod(defaultPeriod);
				} catch (BisException e) {
					// Business and file failures keep the server interval when itvPackage was
					// parsed. If requestPackageInfo itself threw, itvPackage is null and the
					// current intervalMillis is reused.
					e.printStackTrace();
					UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
					if (progressListener != null) {
						progressListener.failure(e);
					}
					// 如果为业务异常则自定义时间轮询
					updateInterval(itvPackage);
				} catch (FileException e) {
					e.printStackTrace();
					UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
					if (progressListener != null) {
						progressListener.failure(e);
					}
					// 安装出现异常，使用服务器传值进行时间轮询
					updateInterval(itvPackage);
				}
			}
		}
	}

	/**
	 * Holds the service weakly, so messages still queued do not keep a destroyed service
	 * reachable. It is created in onCreate, so it runs on the main looper, which lets the timer
	 * thread hand the start callback to the main thread.
	 */
	public static class ServiceHandler extends Handler {
		private WeakReference<UpdateService> serviceRef = null;

		public ServiceHandler(UpdateService service) {
			serviceRef = new WeakReference<UpdateService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UpdateService service = serviceRef.get();
			if (service == null) {
				Log.w("itv.upgrade", "UpdateService Is Null!!!");
			}

			// Only MSG_START_DOWNLOAD is handled. It forwards start() to the registered progress
			// listener and does not use the service reference.
			switch (msg.what) {
			case MSG_START_DOWNLOAD:
				UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
				if (progressListener != null) {
					progressListener.start();
				}
				break;

			default:
				break;
			}
		}
	}

	private static final String LOG_TAG = "itvUpgrade";

	// 下载开始
	public static final int MSG_START_DOWNLOAD = 0x6F;

	/**
	 * Non-null only while a poll schedule is active. schedulePeriod uses it with currentPeriod to
	 * avoid rescheduling to the same period.
	 */
	private Timer timer = null;

	// 轮询任务
	private PollTask pollTask = null;

	/**
	 * Stays null when onCreate returns early for a missing config.
	 */
	private ServiceHandler handler = null;
	/**
	 * 定时器轮询时间 （单位：毫秒）
	 */
	private long intervalMillis = -1;

	/**
	 * Period of the active timer in ms. The value -1 means nothing has been scheduled yet, and
	 * schedulePeriod then keeps the 1000 ms initial delay.
	 */
	private long currentPeriod = -1;
	/**
	 * in milliseconds
	 */
	private long delay = 1000;
	/**
	 * 默认轮询时间（网络异常时使用）
	 */
	private long defaultPeriod = -1;

	/**
	 * Package currently offered to the user. The tips methods set it so the dialog callbacks,
	 * which run later, act on the same object.
	 */
	private ItvPackage itvPackage = null;

	/**
	 * Only requestPackageInfo sets it, and nothing in this class clears it. After fallback, every
	 * later poll skips the factory-version branch and compares apk versions.
	 */
	private boolean apkUpgradeFallback = false; // apk升级回落标记，若apk升级回落，下一步在次定时查询也以apk升级走

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(LOG_TAG, "onCreate");
		if (UpdateManager.config == null) {
			return;
		}
		// The handler must exist before any poll, since requestPackage, showSilentTips and
		// downloadFactoryUpgrade send MSG_START_DOWNLOAD through it.
		this.handler = new ServiceHandler(this);
		UpdateConfigBuilder config = UpdateManager.config;
		// 初始化配置参数
		this.intervalMillis = config.pollInterval;
		this.defaultPeriod = config.defaultPeriod;
		// 清除残留的整包文件
		UpdateManager.packageManager.deleteEncryptPackage();
		// 初始化
		UpdateManager.loaderHelper.init(this);
	}

	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG, "ItvUpgrade service destroy");
		// The timer is cancelled first so no new poll begins during teardown. Queued start
		// messages are then dropped, and decryptor and downloader release their work.
		stopTimer();
		if (handler != null) {
			handler.removeMessages(MSG_START_DOWNLOAD);
		}
		PackageDecryptor decryptor = UpdateManager.decryptor;
		if (decryptor != null) {
			decryptor.onDestroy();
		}

		OtaDownloader downloader = UpdateManager.downloader;
		if (downloader != null) {
			downloader.onDestroy();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches none of the actions below, so only the
		// recovery report runs.
		final String action = intent == null ? null : intent.getStringExtra("action");
		if (UpdateManager.config != null) {
			UpdateManager.reporter.reportEndRecovery_ThirdParty(this);
			if (TextUtils.equals("cn.drarito.intent.action.UPGRADEMAIN", action)) {
				UpdateManager.loaderHelper.showMainView();
			}

			// Boot start marks the downloader as on its first run after power-up. It then polls at
			// the configured interval, first after 1000 ms when no timer existed yet.
			if (TextUtils.equals("cn.drarito.intent.action.BOOTCOMPLETED", action)) {
				//开机后标志为第一次
				UpdateManager.downloader.setPowerOut(true);
				schedulePeriod(intervalMillis);
			}

			// Immediate check with a 1 ms period. After the first successful poll, updateInterval
			// replaces it with the server interval.
			if (TextUtils.equals("cn.drarito.intent.action.UPDATESTART", action)) {
				schedulePeriod(1);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 按更新包的轮询间隔（单位:秒）重新设置Timer
	 * 
	 * @param p
	 */
	private void updateInterval(ItvPackage p) {
		// The multiply uses 1000L so the product is computed as a long, e.g. 3600 s becomes
		// 3600000 ms. A zero or negative server interval makes schedulePeriod stop the service.
		if (p != null) {
			this.intervalMillis = p.getPackageInterval() * 1000L;
		}
		Logger.i(LOG_TAG, "time interval : " + intervalMillis);
		schedulePeriod(this.intervalMillis);
	}

	/**
	 * 设置Timer
	 * 
	 * @param period
	 *            轮询时间
	 */
	private void schedulePeriod(long period) {
		Logger.d(LOG_TAG, "current_period is :" + currentPeriod);
		// 时间轮询间隔（单位：毫秒）不大于0则停止服务
		if (intervalMillis <= 0) {
			stopTimer();
			stopSelf();
			return;
		}

		// Keeps a live timer with the same period, so polls that return an unchanged interval do
		// not reset the countdown.
		if (currentPeriod == period && timer != null) { // 上一轮询间隔和此次经调用的轮询间隔时间相同,不重新轮询
			return;
		}
		stopTimer();
		// 首次轮询使用默认延时，之后以新的轮询时间作为延时
		this.delay = currentPeriod == -1 ? this.delay : period;
		this.currentPeriod = period;
		// 创建新的 Timer 和 PollTask
		this.timer = new Timer();
		this.pollTask = new PollTask();
		// schedule(task, delay, period) uses fixed-delay repetition, so a slow poll pushes later
		// runs back rather than bunching them.
		this.timer.schedule(pollTask, this.delay, this.currentPeriod);
		Logger.i(LOG_TAG, "delay : " + String.valueOf(this.delay) + " | period : " + String.valueOf(this.currentPeriod));
	}

	/**
	 * 停止Timer
	 */
	private void stopTimer() {
		Logger.d(LOG_TAG, "Timer stop");
		// May be called from inside PollTask.run: Timer.cancel lets the running task finish and
		// drops later runs. Setting timer to null is what makes schedulePeriod build a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
		}
	}

	/**
	 * 请求最新的更新包
	 * 
	 * @param startBy
	 * @throws NetException
	 * @throws BisException
	 */
	public ItvPackage requestPackageInfo(final int startBy) throws NetException, BisException {
		// update info
		PackageInfoApi api = new PackageInfoApi();
		// startBy is sent as a string; the poll task passes 1.
		JSONObject jsonObject = api.getPackageInfo(String.valueOf(startBy));
		ItvPackage itvPackage = ItvPackage.parsePackageJson(jsonObject);
		// A response that cannot be parsed counts as a business error, so PollTask keeps its
		// current interval.
		if (itvPackage == null) {
			// package info request fail
			throw new BisException(ExceptionEnum.ExcBis, "package_info_request_fail");
		}

		boolean noNeedPrompt = false;
		// For a mandatory package (necessary == 1), the dialog's negative button is hidden when
		// config asks for it. The flag is set on every request, so it is shown again for optional
		// packages.
		if (itvPackage.getNecessary() == 1 && UpdateManager.config.hideNegativeOnNecessary) {
			noNeedPrompt = true;
		}

		UpdateManager.loaderHelper.setNegativeButtonHide(noNeedPrompt);

		// Keeps the raw JSON on the package so PollTask can save it with savePackageInfo.
		itvPackage.setJsonString(jsonObject.toString());

		boolean exist = UpdateManager.packageChecker.checkExist(this, itvPackage);

		Logger.i(LOG_TAG, "requestPackageInfo  jsonObject: " + jsonObject.toString());

		// A package already on disk takes priority over any version comparison. With upgradeType
		// "3" it takes the third-party path.
		if (exist) {
			if ("3".equals(UpdateManager.config.upgradeType)) {
				// 更新包已存在：套餐升级走第三方安装，否则直接安装已存在的包
				itvPackage.setWay(Way.INSTALL_THIRD_PARTY);
			} else {
				itvPackage.setWay(Way.INSTALL_EXIST);
			}
			return itvPackage;
		}

		String currentVersion = null;
		String filePackageVersion = itvPackage.getPackageVersion();
		// Factory path: taken while upgradeType is "3" and no fallback has happened yet.
		if ("3".equals(UpdateManager.config.upgradeType) && !apkUpgradeFallback) { // 如果在线更新设置为套餐升级，则需要与OTAFactoryVersion比较
			String factoryVersion = UpdateManager.config.factoryVersion;// factory version

			Log.i(LOG_TAG, "NewVersion:" + filePackageVersion + " ," + "FactoryVersion:" + factoryVersion);

			// An empty server version, or one equal to factoryVersion, means there is no factory
			// upgrade. The service deletes the previously saved third-party files, sets
			// upgradeType to "2" in the shared config and reports INSTALLED with interval 10. The
			// next poll, 10000 ms later, then compares apk versions.
			if (StringUtils.isEmpty(filePackageVersion) || filePackageVersion.equals(factoryVersion)) {
				Log.i(LOG_TAG, "no factory upgrade version, start apk upgrade");
				ItvPackage oldPkgInfo = UpdateManager.packageManager.getPackageInfo(UpdateService.this);
				if (oldPkgInfo != null) {
					UpdateManager.packageManager.deleteAllThirdPkg(oldPkgInfo.getPackageName());
				}
				UpdateManager.config.upgradeType = "2"; // apk升级回落标记。更改升级类型为apk升级
				apkUpgradeFallback = true;
				itvPackage.setWay(Way.INSTALLED);
				itvPackage.setPackageInterval(10); // 10秒后再检查版本更新信息
				return itvPackage;
			}

			// Any other version that differs from factoryVersion is taken as a factory upgrade,
			// with no higher-or-lower comparison.
			itvPackage.setWay(Way.INSTALL_THIRD_PARTY);
			return itvPackage;
		}

		currentVersion = UpdateManager.config.currentVersion;

		// INSTALL_REQUEST only when versionCompareHigher reports the server version above
		// currentVersion; otherwise nothing is done.
		boolean higher = UpdateManager.packageChecker.versionCompareHigher(currentVersion, filePackageVersion);
		itvPackage.setWay(higher ? Way.INSTALL_REQUEST : Way.INSTALLED);
		return itvPackage;
	}

	/**
	 * 用户选择更新
	 * 
	 * @param itvPackage
	 * @throws NetException
	 * @throws BisException
	 * @throws FileException
	 */
	public void tipsInstall(final ItvPackage itvPackage) throws NetException, BisException, FileException {
		// Stored in the field because the anonymous dialog callbacks run later and read it from
		// there.
		this.itvPackage = itvPackage;
		final TipsDialog tipsView = UpdateManager.loaderHelper.getTipsView();
		// With a dialog the user decides. Without one, the same steps run at once as an automatic
		// install.
		if (tipsView != null) {
			Log.i(LOG_TAG, "tipsView != null");
			tipsView.setItvPackage(this.itvPackage);
			tipsView.show(new TipsDialog.OnTipsSelectedListener() {
				@Override
				public void actionPositive() {
					UpdateService.this.itvPackage.setStatus("1");
					UpdateService.this.itvPackage.setUpdateType("2");
					UpdateService.this.itvPackage.setDescription("自动更新:已经存在(下载完成)的更新包");
					UpdateService.this.itvPackage.setChangeDescription(false);
					String packageFullName = UpdateService.this.itvPackage.getPackageName() + UpdateService.this.itvPackage.getPackageSuffix();
					Log.i(LOG_TAG, "tipsInstall  actionPositive packageFullName=" + packageFullName);
					// The decrypted package is installed directly when autoInstall is on.
					// Otherwise a registered listener gets its path, and leftover encrypted files
					// and other apks are deleted afterwards.
					if (UpdateManager.packageManager.updatePackageAvailableAndExist(packageFullName)) {
						if (UpdateManager.config.autoInstall) {
							// 安装文件
							new UpgradeInstaller(UpdateService.this).installPackage(UpdateService.this.itvPackage);
						} else {
							if (UpdateManager.listenerHolder.listener != null) {// 回调
								File outputFile = UpdateManager.packageManager.getUpdatePackage(packageFullName);
								UpdateService.this.itvPackage.setPackageExistPath(outputFile
										.getAbsolutePath());
								UpdateManager.listenerHolder.listener.complete(UpdateService.this.itvPackage);
								// 删除残留的整包文件
								UpdateManager.packageManager.deleteEncryptPackageOnExist(packageFullName);
								UpdateManager.packageManager.deleteEncryptTempPackageOnExist(packageFullName);
								UpdateManager.packageManager.deleteOtherApk(packageFullName);
							}
						}
					}

					if (UpdateManager.packageManager.encryptPackageAvailableAndExist(packageFullName)) {
						new OnlineUpdater(UpdateService.this).fetchPackage(UpdateService.this.itvPackage, true);
					}
				}

				@Override
				public void actionNegative() {
					// Declining records a later-update report and saves the package via
					// saveBeforeRecovery before the dialog closes.
					UpdateManager.reporter.reportUpdateLater("以后更新");
					// 将其保存到缓存目录中
					UpdateManager.packageManager.saveBeforeRecovery(UpdateService.this, UpdateService.this.itvPackage, false);
					UpdateManager.loaderHelper.getTipsView().exit();
				}
			});
		} else if (tipsView == null) {
			Log.i(LOG_TAG, "tipsView == null");
			this.itvPackage.setStatus("1");
			this.itvPackage.setUpdateType("2");
			this.itvPackage.setDescription("自动更新:已经存在(下载完成)的更新包");
			this.itvPackage.setChangeDescription(false);
			final String packageFullName = this.itvPackage.getPackageName() + this.itvPackage.getPackageSuffix();
			if (UpdateManager.packageManager.updatePackageAvailableAndExist(packageFullName)) {
				if (UpdateManager.config.autoInstall) {
					// 安装文件
					new UpgradeInstaller(UpdateService.this).installPackage(UpdateService.this.itvPackage);
				} else {
					if (UpdateManager.listenerHolder.listener != null) {
						// 回调
						handler.post(new Runnable() {
							@Override
							public void run() {
								File outputFile = UpdateManager.packageManager.getUpdatePackage(packageFullName);
								UpdateService.this.itvPackage.setPackageExistPath(outputFile
										.getAbsolutePath());
								UpdateManager.listenerHolder.listener.complete(UpdateService.this.itvPackage);

								// 删除残留的整包文件
								UpdateManager.packageManager.deleteEncryptPackageOnExist(packageFullName);
								UpdateManager.packageManager.deleteEncryptTempPackageOnExist(packageFullName);
								UpdateManager.packageManager.deleteOtherApk(packageFullName);
							}
						});

					}
				}
			}

			// If an encrypted package is present, silentDownloadPackage decrypts it and, through
			// installSilentPackage and tipsPrepare, comes back here once the decrypted file passes
			// the MD5 check.
			if (UpdateManager.packageManager.encryptPackageAvailableAndExist(packageFullName)) {
				silentDownloadPackage(this.itvPackage);
			}
		}
	}

	/**
	 * 提示安装第三方升级包
	 * 
	 * @throws BisException
	 * @throws NetException
	 * @throws FileException
	 */
	public void tipsThirdPartyInstall(final ItvPackage itvPackage) throws NetException, BisException, FileException {
		// Works like tipsInstall but for the staged zip. Nothing is installed here; the listener
		// receives the zip path from getThirdZipPkg.
		this.itvPackage = itvPackage;
		final TipsDialog tipsView = UpdateManager.loaderHelper.getTipsView();
		if (tipsView != null) {
			Log.i(LOG_TAG, "tipsView != null");
			tipsView.setItvPackage(this.itvPackage);
			tipsView.show(new TipsDialog.OnTipsSelectedListener() {
				@Override
				public void actionPositive() {
					UpdateService.this.itvPackage.setStatus("1");
					UpdateService.this.itvPackage.setUpdateType("2");
					UpdateService.this.itvPackage.setDescription("自动更新:已经存在(下载完成)的更新包");
					UpdateService.this.itvPackage.setChangeDescription(false);

					if (UpdateManager.listenerHolder.listener != null) {
						// 回调
						File outputFile = UpdateManager.packageManager.getThirdZipPkg(UpdateService.this.itvPackage
								.getPackageName());
						
						UpdateService.this.itvPackage.setPackageExistPath(outputFile.getAbsolutePath());
						UpdateManager.listenerHolder.listener.complete(UpdateService.this.itvPackage);
					}
				}

				@Override
				public void actionNegative() {
					UpdateManager.reporter.reportUpdateLater("以后更新");
					// 将其保存到缓存目录中
					UpdateManager.packageManager.saveBeforeRecovery(UpdateService.this, UpdateService.this.itvPackage, false);
					UpdateManager.loaderHelper.getTipsView().exit();
				}
			});
		} else if (tipsView == null) {
			Log.i(LOG_TAG, "tipsView == null");
			this.itvPackage.setStatus("1");
			this.itvPackage.setUpdateType("2");
			this.itvPackage.setDescription("自动更新:已经存在(下载完成)的更新包");
			this.itvPackage.setChangeDescription(false);
			// Without a listener only the status fields change, and the poll still stops the timer
			// afterwards.
			if (UpdateManager.listenerHolder.listener != null) {
				// 回调
				handler.post(new Runnable() {
					@Override
					public void run() {
						File outputFile = UpdateManager.packageManager.getThirdZipPkg(UpdateService.this.itvPackage
								.getPackageName());
						
						UpdateService.this.itvPackage.setPackageExistPath(outputFile.getAbsolutePath());
						UpdateManager.listenerHolder.listener.complete(UpdateService.this.itvPackage);
					}
				});
			}
		}
	}

	/**
	 * 安装文件的准备工作
	 * 
	 * @throws BisException
	 * @throws NetException
	 * @throws FileException
	 */
	public void tipsPrepare(ItvPackage itvPackage) throws NetException, BisException, FileException {
		// Only logs, then hands over to tipsInstall.
		Logger.i(LOG_TAG, "tips install tipsPrepare");
		tipsInstall(itvPackage);
	}

	/**
	 * 静默下载更新包或弹出更新提示框
	 * 
	 * @param itvPackage
	 */
	public void requestPackage(final ItvPackage itvPackage) throws NetException, BisException, FileException {
		Logger.i(LOG_TAG, "silent start request packageInfo");
		int silent_mode = itvPackage.getPackageSilent();
		Logger.i(LOG_TAG, "silent_mode : " + String.valueOf(silent_mode));
		// Silent download needs both packageSilent == 1 and config.silentEnabled; otherwise the
		// user is asked first.
		if (silent_mode == 1 && UpdateManager.config.silentEnabled) {
			Logger.i(LOG_TAG, "start download silent");
			itvPackage.setStatus("1");
			itvPackage.setUpdateType("1");
			itvPackage.setDescription("静默更新:下载开始");
			itvPackage.setChangeDescription(true);
			UpdateManager.reporter.reportStartDownload(itvPackage);
			// The start message is queued before the download call, so the listener's start() runs
			// on the handler's thread.
			handler.sendEmptyMessage(MSG_START_DOWNLOAD);
			UpdateManager.downloader.downloadOTAPackage(this, itvPackage);
			// Then looks at what the download left on disk and chooses between decrypting, failing
			// and prompting.
			silentDownloadPackage(itvPackage);
		} else {
			Logger.i(LOG_TAG, "silent tips download");
			showSilentTips(itvPackage);
		}
	}

	/**
	 * 解密并检查已下载的升级包，然后提示用户安装
	 * 
	 * @throws BisException
	 */

	private void silentDownloadPackage(ItvPackage itvPackage) throws BisException, NetException, FileException {
		// Three outcomes by file state. An encrypted package leads to speed-limited decryption,
		// then installSilentPackage. If neither the encrypted nor the decrypted file exists, the
		// failure is reported, files are deleted and a NetException makes PollTask use
		// defaultPeriod. If only the decrypted file exists, it gets an MD5 check and then the
		// install prompt.
		String packageFullName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
		// 判断是否有包下载
		if (UpdateManager.packageManager.encryptPackageAvailableAndExist(packageFullName)) {
			Logger.i(LOG_TAG, "silent start updatePackage decrypt");
			UpdateManager.decryptor.speedLimit();
			UpdateManager.decryptor.decryptOtaPackage(this,itvPackage);
			installSilentPackage(itvPackage);

		} else if (!UpdateManager.packageManager.updatePackageAvailableAndExist(packageFullName)) {
			// 下载失败，删除残留的下载文件
			itvPackage.setDescription("更新失败:找不到更新包");
			itvPackage.setStatus("0");
			UpdateManager.reporter.reportEndRecovery(this, itvPackage);

			LoaderDialog loadingView = UpdateManager.loaderHelper.getLoaderView();
			NetException exception = new NetException(ExceptionEnum.ExcNet, "package_download_fail");
			Logger.e(LOG_TAG, "Silent Download Fail! Reason : UpdatePackage Not Exist");
			UpdateManager.packageManager.deleteAll(packageFullName);
			if (loadingView != null && loadingView.isShowing()) {
				String exceptionMessage = exception.getErrorMessage(this);
				loadingView.dismiss();
				UpdateManager.loaderHelper.showExceptionView(exceptionMessage, false);
			}//回调错误接口
			UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
			if (progressListener != null) {
				progressListener.failure(exception);
			}
			// Thrown after the failure was reported and the loader view was replaced by the error
			// view.
			throw exception;
		} else {
			Logger.i(LOG_TAG, "silent download complete");
			// 刷新进度条
			LoaderDialog loadingView = UpdateManager.loaderHelper.getLoaderView();
			// The loader view and the listener are alternatives: the listener hears
			// updatePackageCheck only when no loader view exists.
			if (loadingView != null) {
				loadingView.completeRefresh();
			} else {
				UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
				if (progressListener != null) {
					progressListener.updatePackageCheck();
				}
			}

			// 检查包是否下载的完整
			checkOtaPackage(itvPackage);
			// 提示安装
			tipsPrepare(itvPackage);
		}
	}

	private void showSilentTips(final ItvPackage itvPackage) throws BisException, NetException, FileException {
		// If the dialog exists but is already showing, nothing is done and the open prompt stays
		// in charge.
		this.itvPackage = itvPackage;
		final TipsDialog tipsView = UpdateManager.loaderHelper.getTipsView();
		if (tipsView != null && !tipsView.isShowing()) {
			tipsView.setItvPackage(this.itvPackage);
			tipsView.show(new TipsDialog.OnTipsSelectedListener() {
				@Override
				public void actionPositive() {
					UpdateService.this.itvPackage.setStatus("1");
					UpdateService.this.itvPackage.setUpdateType("2");
					UpdateService.this.itvPackage.setDescription("自动更新:下载开始");
					UpdateService.this.itvPackage.setChangeDescription(true);
					// Accepting starts the download through OnlineUpdater rather than this
					// service's downloader.
					UpdateManager.reporter.reportStartDownload(UpdateService.this.itvPackage);
					// 获取并下载升级包
					new OnlineUpdater(UpdateService.this).fetchPackage(UpdateService.this.itvPackage, true);
				}

				@Override
				public void actionNegative() {
					// 将其保存到缓存目录中
					UpdateManager.packageManager.saveBeforeRecovery(UpdateService.this, UpdateService.this.itvPackage, false);
					UpdateManager.reporter.reportUpdateLater("以后更新");
					UpdateManager.loaderHelper.getTipsView().exit();
				}
			});
		} else if (tipsView == null) {
			// With no dialog this follows the silent path of requestPackage, download then
			// silentDownloadPackage, but is reported as an automatic update with type "2".
			this.itvPackage.setStatus("1");
			this.itvPackage.setUpdateType("2");
			this.itvPackage.setDescription("自动更新:下载开始");
			this.itvPackage.setChangeDescription(true);
			UpdateManager.reporter.reportStartDownload(this.itvPackage);
			handler.sendEmptyMessage(MSG_START_DOWNLOAD);
			UpdateManager.downloader.downloadOTAPackage(this, this.itvPackage);
			silentDownloadPackage(this.itvPackage);
		}
	}

	/**
	 * @param itvPackage
	 * @throws NetException
	 * @throws BisException
	 * @throws FileException
	 */
	private void installSilentPackage(ItvPackage itvPackage) throws NetException, BisException, FileException {
		// Runs after decryption; the presence of the decrypted file decides between the prompt and
		// failure.
		String packageFullName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
		// 判断解密后的更新包是否存在
		if (UpdateManager.packageManager.updatePackageAvailableAndExist(packageFullName)) {
			Logger.i(LOG_TAG, "silent updatePackage decrypt success");
			// 刷新进度条
			LoaderDialog loaderView = UpdateManager.loaderHelper.getLoaderView();
			if (loaderView != null) {
				loaderView.completeRefresh();
			} else {
				UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
				if (progressListener != null) {
					progressListener.updatePackageCheck();
				}
			}

			// 检查包是否下载的完整
			checkOtaPackage(itvPackage);
			// 提示安装
			tipsPrepare(itvPackage);
		} else {

			// 找不到解密后的更新包，删除残留的下载文件
			itvPackage.setDescription("更新失败:找不到压缩包");
			itvPackage.setStatus("0");
			UpdateManager.reporter.reportEndRecovery(this, itvPackage);

			// A BisException, unlike the missing-download case, so PollTask keeps the server
			// interval and tells the listener through its catch.
			BisException throwable = new BisException(ExceptionEnum.ExcBis, "package_download_fail");
			UpdateManager.packageManager.deleteAll(packageFullName);
			LoaderDialog loaderView = UpdateManager.loaderHelper.getLoaderView();
			if (loaderView != null && loaderView.isShowing()) {
				String exceptionMessage = throwable.getErrorMessage(this);
				loaderView.dismiss();
				UpdateManager.loaderHelper.showExceptionView(exceptionMessage, false);
			}

			throw throwable;
		}
	}

	/**
	 * @param itvPackage
	 */
	public void checkOtaPackage(ItvPackage itvPackage) throws BisException {
		// 检查更新包MD5是否匹配
		Logger.i(LOG_TAG, "update package MD5 check start");
		// On mismatch only the decrypted update package is deleted. The failure goes to the
		// report, the loader view and the listener before the exception is thrown.
		if (UpdateManager.packageChecker.checkPackage(itvPackage)) { // md5检测
			Logger.i(LOG_TAG, "checked success");
		} else {
			// MD5不匹配，删除残留的下载文件
			itvPackage.setDescription("更新失败:MD5不匹配");
			itvPackage.setStatus("0");
			UpdateManager.reporter.reportEndRecovery(this, itvPackage);

			BisException exception = new BisException(ExceptionEnum.ExcBis, "package_download_fail");
			Logger.e(LOG_TAG, "Checked Fail! UpdatePackage Not Match Server MD5");
			String packageFullName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
			UpdateManager.packageManager.deleteUpdatePackageOnExist(packageFullName);
			LoaderDialog loaderView = UpdateManager.loaderHelper.getLoaderView();
			if (loaderView != null && loaderView.isShowing()) {
				String exceptionMessage = exception.getErrorMessage(this);
				loaderView.dismiss();
				UpdateManager.loaderHelper.showExceptionView(exceptionMessage, false);
			}
			UpdateProgressListener progressListener = UpdateManager.listenerHolder.listener;
			if (progressListener != null) {
				progressListener.failure(exception);
			}
			throw exception;
		}
	}

	/**
	 * Queues the start notification, then downloads the third-party package. The caller checks the
	 * file state again afterwards.
	 */
	private void downloadFactoryUpgrade(final ItvPackage itvPackage) throws NetException, FileException, BisException {
		Log.i(LOG_TAG, "download factory upgrade File");
		handler.sendEmptyMessage(MSG_START_DOWNLOAD);
		UpdateManager.downloader.downloadThirdPartyPackage(UpdateService.this, itvPackage);
	}

	/**
	 * Copies the staged zip into config.updateFilePath as packageName plus ".zip", reusing an
	 * existing copy whose MD5 already matches the server. Returns true only when the target file's
	 * MD5 equals getPackageMD5sum. I/O or interrupt failures return false, and PollTask answers
	 * that by deleting the third-party files.
	 */
	private boolean prepareThirdPartyZip(final ItvPackage itvPackage) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			String updateFilePath = UpdateManager.config.updateFilePath;
			File zipFile = UpdateManager.packageManager.getThirdZipPkg(itvPackage.getPackageName());
			if (!zipFile.exists()) {
				Log.e(LOG_TAG, "thirdparty zip file not exists!");
				return false;
			}

			String updateFileName = itvPackage.getPackageName() + ".zip";
			// Refuses names containing a path separator, so the target stays directly inside
			// updateFilePath. For example, name "a/b" gives "a/b.zip" and is rejected.
			if (updateFileName.indexOf(File.separatorChar) >= 0 || updateFileName.indexOf('/') >= 0
					|| !updateFileName.equals(new File(updateFileName).getName())) {
				Log.e(LOG_TAG, "invalid thirdparty zip file name: " + updateFileName);
				return false;
			}

			in = new FileInputStream(zipFile);
			File updateDirFile = new File(updateFilePath, updateFileName);

			// An existing target with the right MD5 skips the copy; one with a wrong MD5 is
			// overwritten below.
			if (!updateDirFile.exists()) {
				updateDirFile.createNewFile();
				Log.i(LOG_TAG, "createNewFile " + updateDirFile.getAbsolutePath());

			} else {
				String md5_updateDirFile = CipherTool.getMD5Sum(updateDirFile);
				Log.i(LOG_TAG, "updateDirFileMd5 md5:" + md5_updateDirFile);
				String md5Server = itvPackage.getPackageMD5sum();
				Log.i(LOG_TAG, "serverMD5 md5:" + md5Server);
				if (md5_updateDirFile.equalsIgnoreCase(md5Server)) {
					Log.i(LOG_TAG, "updateDirFileMD5 is same to serverMD5，updateDirFile path= " + updateDirFile.getAbsolutePath());
					itvPackage.setFactoryUpdatePath(updateDirFile.getAbsolutePath());
					return true;
				}
			}
			out = new FileOutputStream(updateDirFile);

			byte[] b = new byte[1024];
			int ins;
			// Copies in 1024-byte chunks until read returns -1.
			while ((ins = in.read(b)) != -1) {
				out.write(b, 0, ins);
			}
			// chmod 644 gives the owner read-write and everyone else read access. A non-zero exit
			// is only logged and does not fail the copy.
			Process process = Runtime.getRuntime().exec(new String[] { "chmod", "644", updateDirFile.getAbsolutePath() });
			if (process.waitFor() == 0) {
				Log.i(LOG_TAG, "chmod File " + updateDirFile.getAbsolutePath() + " success");
			} else {
				Log.e(LOG_TAG, "chmod File " + updateDirFile.getAbsolutePath() + " failed");
			}
			itvPackage.setFactoryUpdatePath(updateDirFile.getAbsolutePath());
			Log.i(LOG_TAG, "copy File " + updateDirFile.getAbsolutePath() + " success");

			// The MD5 is computed from the written file on disk. A mismatch returns false even
			// though factoryUpdatePath was already set above.
			String md5_updateDirFile = CipherTool.getMD5Sum(updateDirFile);
			Log.i(LOG_TAG, "chmod updateDirFileMd5 md5:" + md5_updateDirFile);
			String md5Server = itvPackage.getPackageMD5sum();
			Log.i(LOG_TAG, "chmod serverMD5 md5:" + md5Server);
			if (md5_updateDirFile.equalsIgnoreCase(md5Server)) {
				Log.i(LOG_TAG, "chmod updateDirFileMD5 is same to serverMD5");
				itvPackage.setFactoryUpdatePath(updateDirFile.getAbsolutePath());
				// 预安装
				return true;
			}
			Log.w(LOG_TAG, "copy File check md5&length failed");
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Errors while closing are ignored; the result was already decided.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
