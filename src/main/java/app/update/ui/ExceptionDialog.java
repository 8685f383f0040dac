/*
 * Wraps an error alert built elsewhere, which must be supplied through setExceptionDialog before
 * setExceptionDialogButton, or that setter throws. Pressing the button closes the dialog. When
 * showMain was set by setShowMain or show(message, showMain), the press also starts UpdateService
 * with an action extra for the system upgrade.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.update.core.backstage.UpdateService;

public class ExceptionDialog implements DialogInterface.OnClickListener {
    private Context context = null;
    private AlertDialog dialog = null;
    private boolean showMain = false;

    public ExceptionDialog(Context context) {
        this.context = context;
    }

    public void exit() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();    //关闭弹出框
        // The flag is read at click time, so the last value set before the click decides whether
        // the service starts.
        if (showMain) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra("action", "cn.drarito.intent.action.UPGRADEMAIN");    //打开系统升级
            context.startService(intent);
        }
    }

    public void setExceptionDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void setExceptionDialogButton(String text) {
        if (null == dialog) {
            Logger.e("cn.drarito.update.ExceptionView", "AlertDialog Is Null");
            throw new RuntimeException("ExceptionView AlertDialog Must Be Set First!");
        }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, this);
    }

    public void setMessage(String message) {
        if (dialog != null) dialog.setMessage(message);
    }

    public void setShowMain(boolean showMain) {
        this.showMain = showMain;
    }

    public void show() {
        if (dialog != null) dialog.show();
    }

    public void show(String message, boolean showMain) {
        // The flag is stored even when no dialog is set, so it still applies to a later show().
        this.showMain = showMain;

        if (dialog != null) {
            dialog.setMessage(message);
            dialog.show();
        }
    }
}
