/*
 * Drives the progress alert for downloading or decrypting an update package and routes its buttons
 * to whichever loader is active. showDownload and showDecrypt first hand the stored progress bar
 * and listener to the matching shared loader in UpdateManager. They then remember that loader as
 * downloader and post show() to the handler. The AlertDialog must be installed through
 * setLoaderDialog before setLoaderDialogButton. Progress bar and listener must be set before a
 * show method, since they are passed on at that moment.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;

import update.UpdateManager;
import app.download.PackageDecryptor;
import app.download.ProgressLoader;
import cn.drarito.framework.base.util.Logger;
import app.net.UpdateProgressListener;

public class LoaderDialog implements DialogInterface.OnClickListener {
    private ProgressBar progressBar = null;
    private AlertDialog dialog = null;
    private ProgressLoader downloader = null;
    private UpdateProgressListener downloadListener = null;
    private Handler handler = null;

    public LoaderDialog(Handler handler) {
        this.handler = handler;
    }

    public static AlertDialog getDialog(LoaderDialog loaderDialog) {
        return loaderDialog.dialog;
    }

    /**
     * Posted so the package check on the global listener runs on the handler's thread; a null
     * listener is skipped.
     */
    public void completeRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UpdateProgressListener listener = UpdateManager.listenerHolder.listener;
                if (listener != null) {
                    listener.updatePackageCheck();
                }
            }
        });
    }

    public void dismiss() {
    	if (dialog != null) dialog.dismiss();
    }

    public void exit() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first closes the dialog whatever the loader call then does.
        dismiss();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only a PackageDecryptor gets speedLimit; during a plain download the positive
                // button only closes the dialog.
                if (downloader instanceof PackageDecryptor) downloader.speedLimit();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Stops whichever loader showDownload or showDecrypt last stored, so one of them
                // must have run before the button is pressed.
                downloader.stop();
                break;
        }
    }

    public void setLoaderDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void setLoaderDialogButton(String positive, String negative) {
        if (null == dialog) {
            Logger.e("cn.drarito.update.LoaderView", "AlertDialog Is Null");
            throw new RuntimeException("LoaderView AlertDialog Must Be Set First!");
        }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, this);
    }

    public void setMessage(String message) {
        if (dialog != null) dialog.setMessage(message);
    }

    public void setOnDownloadListener(UpdateProgressListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setTitle(String title) {
        if (dialog != null) dialog.setTitle(title);
    }

    public void setTitleAndMessage(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Showing only when not already visible makes repeated show() calls do nothing
                // extra.
                boolean isShowing = getDialog(LoaderDialog.this).isShowing();
                if (!isShowing) getDialog(LoaderDialog.this).show();
            }
        });
    }

    public void showDecrypt() {
        UpdateManager.decryptor.setProgressBar(progressBar);
        UpdateManager.decryptor.setOnDownloadListener(downloadListener);

        downloader = UpdateManager.decryptor;
        // Decryption is set back to full speed each time this runs, replacing any earlier
        // speedLimit from the positive button.
        downloader.speedFull();    //全速
        show();
    }

    public void showDownload() {
        UpdateManager.downloader.setProgressBar(progressBar);
        UpdateManager.downloader.setOnDownloadListener(downloadListener);

        downloader = UpdateManager.downloader;
        show();
    }
}
