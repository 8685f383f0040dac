/*
 * Runs an offline upgrade: update opens an OfflinePackageScanner dialog, the chosen file is
 * installed through UpgradeInstaller, and a cancel returns to the main view.
 */
package cn.drarito.update.core.update.offline;

import android.content.Context;

import cn.drarito.update.core.api.bean.ItvPackage;

import upgrade.UpgradeInstaller;

import update.UpdateManager;

/**
 * 离线升级.<br />
 * <br />
 * 离线升级前，用户需要把升级程序包放在盒子上的SD卡或USB设备.
 */
public class OfflineUpdater {

	private Context context = null;
	private OfflinePackageScanner scanner = null;

	public OfflineUpdater(Context context) {
		this.context = context;
	}

	public static OfflinePackageScanner getScanner(OfflineUpdater offlineUpdater) {
		return offlineUpdater.scanner;
	}

	public static Context getContext(OfflineUpdater offlineUpdater) {
		return offlineUpdater.context;
	}

	/**
	 * Does nothing if update was never called, because the scanner is created only there.
	 */
	public void release() {
		if (scanner != null) {
			scanner.releaseRefreshListener();
		}
	}

	public void update() {
		// 验证参数
		if (context == null) {
			return;
		}

		scanner = new OfflinePackageScanner(context);
		scanner.showPackages(new FileListView.PackageSelectedListener() {

			@Override
			public void onSelected(String packagePath) {
				// 关闭扫描对话框
				getScanner(OfflineUpdater.this).dismiss(); 
				// 安装升级包
				UpgradeInstaller installer = new UpgradeInstaller(getContext(OfflineUpdater.this));
				// The new package object carries only update type "4"; every other field keeps its
				// default.
				ItvPackage itvPackage = new ItvPackage();
				itvPackage.setUpdateType("4");
				installer.installPackage(packagePath, itvPackage);
			}

			@Override
			public void onSelectedNothing() {
				// 显示主界面
				UpdateManager.loaderHelper.showMainView();
			}
		});
	}
}
