/*
 * Manages a busy indicator that may be a plain AlertDialog, a ProgressDialog, or both. The two
 * setLoadingDialog overloads fill separate fields, and a null argument leaves its field unchanged.
 * show and dismiss act on whichever dialogs are set, while exit closes only the AlertDialog.
 * isShowing is true when either dialog is visible. Cancel events from both dialogs reach onCancel,
 * which does nothing.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class LoadingDialog implements DialogInterface.OnCancelListener {
    private AlertDialog dialog = null;
    private ProgressDialog progressDialog = null;

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
    }

    public void exit() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() {
        boolean dialogNull = dialog == null ? false : dialog.isShowing();
        boolean progressNull = progressDialog == null ? false : progressDialog.isShowing();
        return dialogNull || progressNull;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // empty method
    }

    public void setLoadingDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void show() {
        // 显示对话框
        if (dialog != null) {
            dialog.show();
            // 设置取消事件
            dialog.setOnCancelListener(this);
        }
        if (progressDialog != null) {
            // The listener is attached on every show, so a cancel on either dialog always lands in
            // this object's onCancel.
            progressDialog.show();
            progressDialog.setOnCancelListener(this);
        }
    }

    public void setLoadingDialog(ProgressDialog dialog) {
        this.progressDialog = (dialog == null) ? this.progressDialog : dialog;
    }
}
