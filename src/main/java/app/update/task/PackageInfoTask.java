/*
 * Requests update package information on a background thread and classifies the result for the
 * caller. onPreExecute shows the shared loading view, if any, from UpdateManager. doInBackground
 * builds an ItvPackage from the server JSON, and onPostExecute dismisses the view and hands the
 * package to the callback. Failures surface as a package marked INSTALL_ERROR with a message,
 * never as an exception.
 */
package app.update.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.enums.Way;
import cn.drarito.update.exception.AbsException;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.NetException;

import org.json.JSONObject;

import api.PackageInfoApi;
import app.update.ui.LoadingDialog;
import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;

public class PackageInfoTask extends AsyncTask<String, Integer, ItvPackage>
		implements DialogInterface.OnCancelListener {
	public static interface ResponseCallback {
		void response(ItvPackage itvPackage);
	}

	private static final String TAG = "itvUpgrade";
	private ResponseCallback callback = null;
	private Context context = null;
	private LoadingDialog loadingView = null;

	public PackageInfoTask(Context context, ResponseCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public ItvPackage doInBackground(String... params) {
		// Any AbsException from the request, including the parse-failure BisException, becomes a
		// fresh package carrying only an error message and the INSTALL_ERROR way.
		ItvPackage ota = null;
		try {
			ota = requestPackageInfo(0);
		} catch (AbsException e) {
			ota = new ItvPackage();
			ota.setErrorMsg(e.getErrorMessage(this.context));
			ota.setWay(Way.INSTALL_ERROR);
		}
		return ota;
	}

	@Override
	public void onPostExecute(ItvPackage result) {
		super.onPostExecute(result);
		if (loadingView != null) {
			loadingView.dismiss();
		}
		callback.response(result);

	}

	@Override
	public void onCancel(DialogInterface arg0) {
		this.cancel(true);
		this.callback.response(null);
		Logger.d(TAG, "ota package request cancel");
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		loadingView = UpdateManager.loaderHelper.getRequestLoadingView();
		if (loadingView != null && !loadingView.isShowing()) {
			loadingView.show();
		}
	}

	public ItvPackage requestPackageInfo(int type) throws NetException,
			BisException {
		Logger.i(TAG, "update mode : " + String.valueOf(type));
		// The mode is passed to the API as text. doInBackground always asks for mode 0.
		JSONObject json = new PackageInfoApi().getPackageInfo(String
				.valueOf(type));
		ItvPackage itvPackage = ItvPackage.parsePackageJson(json);
		if (itvPackage == null) {
			throw new BisException(ExceptionEnum.ExcBis,
					"package_info_request_fail");
		}
		// The negative button is hidden only when the package is marked necessary (value 1) and
		// the config enables hiding for necessary packages.
		boolean isCotrol = itvPackage.getNecessary() == 1
				&& UpdateManager.config.hideNegativeOnNecessary;
		UpdateManager.loaderHelper.setNegativeButtonHide(isCotrol);
		itvPackage.setJsonString(json.toString());
		boolean isExist = UpdateManager.packageChecker.checkExist(this.context,
				itvPackage);
		Logger.i(TAG, "requestPackageInfo  checkExist: " + isExist);

		// The existence check comes before the version comparison, so a package already present
		// returns INSTALL_EXIST whatever its version.
		if (isExist) {
			itvPackage.setWay(Way.INSTALL_EXIST);
			return itvPackage;
		}
		String local_version = UpdateManager.config.currentVersion;
		String server_verison = itvPackage.getPackageVersion();
		// INSTALL_REQUEST when the comparison of local against server version returns true;
		// otherwise the package is treated as already installed.
		if (UpdateManager.packageChecker.versionCompareHigher(local_version,
				server_verison)) {
			itvPackage.setWay(Way.INSTALL_REQUEST);
		} else {
			itvPackage.setWay(Way.INSTALLED);
		}
		return itvPackage;

	}

}
