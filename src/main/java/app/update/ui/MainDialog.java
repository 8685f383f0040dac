/*
 * Presents the entry menu for choosing offline or online update, each backed by an updater created
 * in the constructor from the context. The AlertDialog comes from setMainDialog, and
 * setMainDialogButton then adds only the buttons whose labels are non-empty. show posts the
 * display to the handler. A click runs the updater for that button and then dismisses the dialog,
 * and exit also releases the offline updater.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import cn.drarito.framework.base.util.Logger;
import online.OnlineUpdater;
import util.ResourceUtils;
import cn.drarito.update.core.update.offline.OfflineUpdater;

public class MainDialog implements DialogInterface.OnClickListener {
    private AlertDialog dialog = null;
    private OnlineUpdater onlineUpdater = null;
    private OfflineUpdater offlineUpdater = null;
    private Handler handler = null;

    public MainDialog(Context context, Handler handler) {
        this.handler = handler;
        this.onlineUpdater = new OnlineUpdater(context);
        this.offlineUpdater = new OfflineUpdater(context);
    }

    public static AlertDialog getDialog(MainDialog mainDialog) {
        return mainDialog.dialog;
    }

    public void dismiss() {
        // Dismissing only when showing means repeated dismiss or exit calls do nothing extra to
        // the dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void exit() {
        if (offlineUpdater != null) offlineUpdater.release();
        dismiss();
    }

    public OnlineUpdater getOnline() {
        return this.onlineUpdater;
    }

    public boolean isShowing() {
    	return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button matches no case, so it only closes the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            	// 离线
                offlineUpdater.update();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
            	// 在线
                onlineUpdater.update();
                break;
        }
        
        dismiss();
    }

    public void setMainDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void setMainDialogButton(String positive, String neutral, String negative) {
    	if (null == dialog) {
    		Logger.e("cn.drarito.update.MainView", "AlertDialog Is Null");
            throw new RuntimeException("MainView AlertDialog Must Be Set First!");
    	}
    	
    	// A label that ResourceUtils.empty rejects leaves that button unset, so that choice does
    	// not appear.
    	if (!ResourceUtils.empty(positive)) dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, this);
    	if (!ResourceUtils.empty(negative)) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, this);
    	if (!ResourceUtils.empty(neutral)) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutral, this);
    }

    public void show() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler's thread, so setMainDialog must have supplied a dialog by
				// the time the task runs.
				getDialog(MainDialog.this).show();
			}
		});
    }
}
