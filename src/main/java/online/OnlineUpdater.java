/*
 * Reads its shared parts from UpdateManager's static fields, such as config, loaderHelper,
 * reporter, packageManager and listenerHolder, so UpdateManager.init must have run first. In
 * update(), PackageInfoTask's answer picks a path by Way. INSTALL_REQUEST goes through the dialog,
 * then PackageUpdateTask, then install. INSTALL_EXIST goes through the dialog straight to install.
 * Other Way values only show a message. fetchPackage calls itself again with confirmed true once
 * the user accepts, and install either runs UpgradeInstaller or hands the package to the app's
 * listener.
 */
package online;

import android.content.Context;

import app.net.UpdateProgressListener;
import app.update.task.PackageInfoTask;
import app.update.task.PackageUpdateTask;
import app.update.ui.TipsDialog;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.Way;

import java.io.File;

import update.UpdateManager;
import upgrade.UpgradeInstaller;
import util.ResourceUtils;

/**
 * 在线升级.<br />
 * <br />
 * Asks the update server for the package (PackageInfoTask), offers it in the tips dialog, then
 * downloads and verifies it (PackageUpdateTask) and installs it or hands it to the app.
 */
public class OnlineUpdater {
	private static final String TAG = "itvUpgrade";
	private Context context = null;

	public OnlineUpdater(Context context) {
		this.context = context;
	}

	public void update() {
		// Without a context no request is sent and nothing is shown.
		if (context == null) {
			return;
		}
		new PackageInfoTask(context, new PackageInfoTask.ResponseCallback() {
			@Override
			public void response(ItvPackage itvPackage) {
				// null: the request was cancelled
				if (itvPackage == null || itvPackage.getWay() == null) {
					return;
				}
				Way way = itvPackage.getWay();
				Logger.i(TAG, "online update way : " + way);
				// INSTALL_REQUEST needs a download first, so it goes through fetchPackage
				// unconfirmed. INSTALL_EXIST already has the file, so the dialog is opened with
				// downloaded set to true.
				switch (way) {
					case INSTALL_REQUEST:
						fetchPackage(itvPackage, false);
						break;
					case INSTALL_EXIST:
						confirm(itvPackage, true);
						break;
					case INSTALLED:
						// Shows the installed version followed by the resource text. A null
						// version gives an empty prefix instead of the text "null".
						String version = UpdateManager.config.currentVersion;
						UpdateManager.loaderHelper.showExceptionView((version == null ? "" : version)
								+ ResourceUtils.getResString(context, "is_the_latest_version"), true);
						break;
					default:
						// Any other Way shows the server's error message from the package.
						UpdateManager.loaderHelper.showExceptionView(itvPackage.getErrorMsg(), true);
						break;
				}
			}
		}).execute();
	}

	/**
	 * Downloads (or decrypts a downloaded copy of) the package and verifies it, then installs it.
	 * Unless confirmed, the user is asked first in the tips dialog.
	 */
	public void fetchPackage(final ItvPackage itvPackage, boolean confirmed) {
		// An unconfirmed call only opens the dialog. Its positive action calls back here with
		// confirmed set to true.
		if (!confirmed) {
			confirm(itvPackage, false);
			return;
		}
		new PackageUpdateTask(context, new PackageUpdateTask.ResultCallback() {
			@Override
			public void response(String result) {
				// A null result means the download and check succeeded. Any other string is the
				// failure text, which is shown and also passed to the listener as an Exception
				// message.
				if (result == null) {
					install(itvPackage);
				} else {
					Logger.e(TAG, "online update fail : " + result);
					UpdateManager.loaderHelper.showExceptionView(result, true);
					UpdateProgressListener listener = UpdateManager.listenerHolder.listener;
					if (listener != null) {
						listener.failure(new Exception(result));
					}
				}
			}
		}).execute(itvPackage);
	}

	private void confirm(final ItvPackage itvPackage, final boolean downloaded) {
		final TipsDialog tipsView = UpdateManager.loaderHelper.getTipsView();
		// If there is no tips view, the flow stops here and the package is neither downloaded nor
		// installed.
		if (tipsView == null) {
			return;
		}
		tipsView.setItvPackage(itvPackage);
		tipsView.show(new TipsDialog.OnTipsSelectedListener() {
			@Override
			public void actionPositive() {
				tipsView.exit();
				// These two fields are set before either path, so the install or the download
				// report carries them.
				itvPackage.setStatus("1");
				itvPackage.setUpdateType("2");
				if (downloaded) {
					install(itvPackage);
				} else {
					itvPackage.setDescription("手动更新:下载开始");
					UpdateManager.reporter.reportStartDownload(itvPackage);
					fetchPackage(itvPackage, true);
				}
			}

			@Override
			public void actionNegative() {
				// Declining reports the choice and saves the package through saveBeforeRecovery
				// with false before the dialog closes.
				UpdateManager.reporter.reportUpdateLater("以后更新");
				UpdateManager.packageManager.saveBeforeRecovery(context, itvPackage, false);
				tipsView.exit();
			}
		});
	}

	private void install(ItvPackage itvPackage) {
		// With autoInstall set, UpgradeInstaller installs the package and the listener is not
		// told.
		if (UpdateManager.config.autoInstall) {
			new UpgradeInstaller(context).installPackage(itvPackage);
			return;
		}
		UpdateProgressListener listener = UpdateManager.listenerHolder.listener;
		if (listener != null) {
			// The file is looked up by package name plus suffix, and its absolute path is stored
			// on the package. If there is no listener, nothing is done.
			File file = UpdateManager.packageManager.getUpdatePackage(
					itvPackage.getPackageName() + itvPackage.getPackageSuffix());
			itvPackage.setPackageExistPath(file.getAbsolutePath());
			listener.complete(itvPackage);
		}
	}
}
