/*
 * Decrypts a local encrypted update file on a background thread into a sibling file named
 * stb_update.cache, using an AES-128 cipher. The constructor builds a non-cancelable system-alert
 * dialog with a horizontal progress bar. onPreExecute fills in the file path and progress maximum,
 * then shows the dialog. doInBackground streams the decrypted bytes to the output file and
 * advances the bar, and onPostExecute dismisses the dialog. onPostExecute then calls the
 * callback's ok with the output file, or its fail with an error string. The dialog's button
 * cancels the task and reports fail with an empty string.
 */
package app.update.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import cn.drarito.update.tool.CipherTool;
import cn.drarito.framework.base.util.Logger;
import util.EventDispatcher;
import util.ResourceUtils;

public class OfflineDecryptTask extends AsyncTask<String, Integer, String> {
	public interface DecryptCallback {
		public void fail(String error);

		public void ok(File file);
	}

	private static final String TAG = "itvUpgrade";

	/**
	 * sourceFile is set once in the constructor. decryptedFile is assigned in doInBackground and
	 * later handed to ok().
	 */
	private File sourceFile = null;
	private File decryptedFile = null;
	/**
	 * Set by the dialog button and checked by the copy loop after each read, so a cancel stops the
	 * copy at the next chunk boundary.
	 */
	private boolean cancelled = false;

	private DecryptCallback callback = null;
	private AlertDialog dialog = null;
	private Context context = null;

	private ProgressBar progressBar = null;

	public OfflineDecryptTask(Context context, File file,
			DecryptCallback callback) {
		this.context = context;
		this.callback = callback;
		this.sourceFile = file;
		this.dialog = createDialog();

	}

	/**
	 * Called from the constructor. It works there because field initializers, including
	 * cancelListener, run before the constructor body.
	 */
	private AlertDialog createDialog() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String title = ResourceUtils.getResString(context,
				"title_decrypt_offline");
		String message = ResourceUtils.getResString(context,
				"content_encrypt_package_find");
		String message2 = ResourceUtils.getResString(context, "please_wait");
		String button = ResourceUtils
				.getResString(context, "button_negative_tips");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(title);
		// Temporary comma-joined message. onPreExecute replaces it with a newline-separated one
		// that includes the file path, but only when the source file passes its checks.
		builder.setMessage(message + "," + message2);

		builder.setPositiveButton(button, cancelListener);
		builder.setCancelable(false);
		// the bar that onPreExecute sizes and doInBackground moves
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		builder.setView(progressBar);

		AlertDialog dialog = builder.create();
		// shown as a system alert window
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		return dialog;
	}

	@Override
	public String doInBackground(String... params) {

		String error = null;
		// The output path is derived from the source file's directory, so the source must have a
		// parent directory.
		String descryptPath = sourceFile.getParentFile().getAbsolutePath()
				+ File.separator + "stb_update.cache";
		decryptedFile = new File(descryptPath);

		// Removes any output left from an earlier run before the stream reopens the same path; the
		// delete result is ignored.
		decryptedFile.delete();
		// 500 KB read buffer. Progress sums decrypted bytes against a maximum equal to the
		// encrypted file length, so two full reads give 1,024,000.
		byte[] buffer = new byte[500 * 1024];
		CipherInputStream input = null;
		InputStream inputfile = null;
		OutputStream outputfile = null;
		try {
			inputfile = new FileInputStream(this.sourceFile);
			outputfile = new FileOutputStream(this.decryptedFile);
			Cipher cipher = CipherTool.createAES128Cipher(Cipher.DECRYPT_MODE,
					CipherTool.key);
			input = new CipherInputStream(inputfile, cipher);
			Logger.i(TAG, "offline decrypt start");
			int progress = 0;
			int len;
			// Stops when read returns 0 or -1. When cancelled, the chunk just read is dropped
			// rather than written.
			while ((len = input.read(buffer)) > 0) {
				if (cancelled)
					break;
				progress += len;
				progressBar.setProgress(progress);
				outputfile.write(buffer, 0, len);
				outputfile.flush();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.w(TAG,
					"Local Encrypt File Decrypt Fail! Reason : FileNotFoundException");

			// On failure the result is the output file's path. This non-empty string is what sends
			// onPostExecute to fail() rather than ok().
			if (decryptedFile != null)
				error = decryptedFile.getAbsolutePath();

		} catch (IOException e) {
			e.printStackTrace();
			Logger.w(TAG,
					"Local Encrypt File Decrypt Fail! Reason : IOException");

			if (decryptedFile != null)
				error = decryptedFile.getAbsolutePath();

		} finally {
			// Runs on every path and passes all three streams to EventDispatcher.dispatch; any
			// stream that never opened is still null.
			EventDispatcher.dispatch(TAG, inputfile, outputfile, input);
		}
		return error;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (callback != null) {
			// A null or empty result means success. A task cancelled through cancel(true) gets
			// onCancelled instead of this method under AsyncTask's contract.
			if (TextUtils.isEmpty(result))
				callback.ok(decryptedFile);
			else
				callback.fail(result);

		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// If the file is missing, unreadable or not writable, the dialog still shows, with the
		// constructor's message and the bar's default maximum.
		if (sourceFile != null && sourceFile.exists() && sourceFile.canRead()
				&& sourceFile.canWrite()) {
			long size = sourceFile.length();
			String path = sourceFile.getAbsolutePath();
			String message = ResourceUtils.getResString(context,
					"content_encrypt_package_find");
			String message2 = ResourceUtils.getResString(context, "please_wait");
			dialog.setMessage(message + "\n" + path + "\n" + message2);
			// The file length is cast to int to serve as the bar's maximum.
			progressBar.setMax((int) size);
		}
		dialog.show();

	}

	/**
	 * Cancels the task, raises the flag that breaks the copy loop, and reports fail with an empty
	 * string.
	 */
	public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int arg1) {

			OfflineDecryptTask.this.cancel(true);
			cancelled = true;
			callback.fail("");
		}
	};
}
