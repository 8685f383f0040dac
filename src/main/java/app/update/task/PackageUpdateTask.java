/*
 * Obtains, unpacks and verifies an update package on a background thread. doInBackground takes the
 * decrypt path if an encrypted copy already exists, and otherwise downloads first and then
 * decrypts or checks whatever copy results. Every successful path ends in an MD5 check, and any
 * AbsException thrown along the way is turned into a message string. onPostExecute dismisses the
 * loader view and passes that string to the callback, with null meaning success.
 */
package app.update.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.AbsException;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.FileException;
import cn.drarito.update.exception.NetException;

import app.update.ui.LoaderDialog;
import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;
import util.ResourceUtils;

public class PackageUpdateTask extends AsyncTask<ItvPackage, Integer, String> {

	public static interface ResultCallback {
		void response(String result);
	}

	private static final String TAG = "itvUpgrade";
	private Context context = null;
	private ResultCallback callback = null;
	private LoaderDialog loaderDialog = null;

	public PackageUpdateTask(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;

	}

	private void decryptPackage(ItvPackage packageObj) throws BisException,
			FileException {
		// Name plus suffix is the key used for every packageManager lookup and deletion in this
		// class.
		String updateName = packageObj.getPackageName()
				+ packageObj.getPackageSuffix();
		if (this.loaderDialog != null) {
			this.loaderDialog.showDecrypt();
		}
		UpdateManager.decryptor.decryptOtaPackage(context, packageObj);

		// package usefull
		boolean available = UpdateManager.packageManager
				.updatePackageAvailableAndExist(updateName);

		// The plain package must exist after decryption; otherwise every file under the key is
		// deleted and the error propagates to doInBackground.
		if (!available) {
			Logger.e(TAG, "Decrypt Fail");
			UpdateManager.packageManager.deleteAll(updateName);
			throw new BisException(ExceptionEnum.ExcBis,
					"package_decompression_fail");
		} else {
			// Completion goes to the dialog when there is one, and otherwise to the app's
			// listener if set.
			if (this.loaderDialog != null) {
				this.loaderDialog.completeRefresh();
			} else {
				if (UpdateManager.listenerHolder.listener != null) {
					UpdateManager.listenerHolder.listener.updatePackageCheck();
				}
			}
			Logger.i(TAG, "decrypt success");

		}
		checkOtaPackage(packageObj);
	}

	private void downloadPackage(ItvPackage packageObj) throws BisException,
			NetException, FileException {
		String updateName = packageObj.getPackageName()
				+ packageObj.getPackageSuffix();
		// 111 marks the start of the download
		publishProgress(111);

		UpdateManager.downloader.downloadOTAPackage(context, packageObj);

		// package usefull
		boolean usefull = UpdateManager.packageManager
				.encryptPackageAvailableAndExist(updateName);

		// The encrypted copy is checked first; if it exists, the decrypt path takes over.
		// Otherwise the plain copy must exist, or everything under the key is deleted and a
		// download error is thrown.
		if (!usefull) {
			usefull = UpdateManager.packageManager
					.updatePackageAvailableAndExist(updateName);
			if (!usefull) {
				Logger.e(TAG, "Download Fail");
				UpdateManager.packageManager.deleteAll(updateName);
				throw new BisException(ExceptionEnum.ExcBis,
						"package_download_fail");
			} else {
				if (this.loaderDialog != null) {
					this.loaderDialog.completeRefresh();
				} else {
					if (UpdateManager.listenerHolder.listener != null) {
						UpdateManager.listenerHolder.listener.updatePackageCheck();
					}
				}
				Logger.i(TAG, "download success");
				checkOtaPackage(packageObj);
			}
		} else {
			Logger.i(TAG, "update package encrypted , start decrypt");
			decryptPackage(packageObj);
		}
	}

	@Override
	public String doInBackground(ItvPackage... packageObj) {
		ItvPackage p = packageObj[0];
		String error = null;
		try {
			String updateName = p.getPackageName() + p.getPackageSuffix();
			boolean success = UpdateManager.packageManager
					.encryptPackageAvailableAndExist(updateName);
			// The loader view gets showDecrypt here and again inside decryptPackage.
			if (success) {
				Logger.i(TAG, "encrypt update package exist , start decrypt");
				if (loaderDialog != null)
					loaderDialog.showDecrypt();
				decryptPackage(p);
			} else {
				Logger.i(TAG, "start download update package");
				if (loaderDialog != null)
					loaderDialog.showDownload();
				downloadPackage(p);
			}

		} catch (AbsException e) {
			e.printStackTrace();
			// Prefers the exception's own message, and falls back to the context-based message
			// when ResourceUtils.empty reports it empty.
			error = e.getMessage();
			if (ResourceUtils.empty(error))
				error = e.getErrorMessage(context);
		}
		return error;

	}

	public void checkOtaPackage(ItvPackage p) throws BisException {
		Logger.i(TAG, "update package MD5 check start");
		boolean checked = UpdateManager.packageChecker.checkPackage(p);

		if (!checked) {
			// A failed check records a description and status "0" on the package and reports them
			// before the files are removed and the exception is thrown.
			String resultStatus = "更新失败:MD5不匹配";
			p.setDescription(resultStatus);
			p.setStatus("0");
			UpdateManager.reporter.reportEndRecovery(context, p);

			BisException e = new BisException(ExceptionEnum.ExcBis,
					"package_verify_fail");

			Logger.e(TAG, "Checked Fail! UpdatePackage Not Match Server MD5");
			String updateName = p.getPackageName() + p.getPackageSuffix();
			// Deletes both the suffixed name and the bare package name.
			UpdateManager.packageManager.deleteUpdatePackageOnExist(updateName);
			UpdateManager.packageManager.deleteUpdatePackageOnExist(p.getPackageName());
			if (loaderDialog != null && loaderDialog.isShowing()) {
				loaderDialog.dismiss();
			}
			throw e;

		} else {
			Logger.i(TAG, "checked success");
		}
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (loaderDialog != null) {
			loaderDialog.dismiss();
		}
		// The result is null on success and an error message otherwise.
		callback.response(result);

	}

	@Override
	public void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		int ind = progress[0];

		// Runs on the UI thread via publishProgress. Only the start marker triggers the listener's
		// start(); other values are ignored.
		if (ind == 111) {
			if (UpdateManager.listenerHolder.listener != null) {
				UpdateManager.listenerHolder.listener.start();
			}
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// The view may be null. Every use is null-checked, and completion then falls back to the
		// app's listener.
		loaderDialog = UpdateManager.loaderHelper.getLoaderView();
	}

}
