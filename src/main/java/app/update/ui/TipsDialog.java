/*
 * Shows the update-package tips alert, whose accept and decline buttons forward to an
 * OnTipsSelectedListener. show(listener) posts a task to the handler that fills the description
 * view with text formatted from the ItvPackage and shows the dialog. On the first such show it
 * also schedules two simulated D-pad down presses one second later. Finally it hides the negative
 * button when the loader helper asks for that. The dialog, description view and package must be
 * set before that task runs. The static getters let the anonymous runnables read the instance's
 * fields.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.update.core.api.bean.ItvPackage;

public class TipsDialog implements DialogInterface.OnClickListener {
    private Context context = null;
    /**
     * Guards onClick while a listener callback runs.
     */
    private boolean handling = false;

    private AlertDialog dialog = null;
    private OnTipsSelectedListener listener = null;
    private TextView descriptionView = null;
    private ItvPackage itvPackage = null;
    private Handler handler = null;
    /**
     * Cleared after the first automatic key send, so later shows skip it.
     */
    private boolean sendKeyOnShow = true;    //只在弹出时自动发送一次按键事件


    public TipsDialog(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    public static AlertDialog getDialog(TipsDialog tipsDialog) {
        return tipsDialog.dialog;
    }

    public static Context getContext(TipsDialog tipsDialog) {
        return tipsDialog.context;
    }

    public static ItvPackage getItvPackage(TipsDialog tipsDialog) {
        return tipsDialog.itvPackage;
    }

    public static TextView getDescriptionView(TipsDialog tipsDialog)  {
        return tipsDialog.descriptionView;
    }

    public static boolean isSendKeyOnShow(TipsDialog tipsDialog) {
        return tipsDialog.sendKeyOnShow;
    }

    public static boolean setSendKeyOnShow(TipsDialog tipsDialog, boolean sendKeyOnShow) {
        return tipsDialog.sendKeyOnShow = sendKeyOnShow;
    }

    public void exit() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click fired synchronously from inside a listener callback finds handling still true
        // and is ignored.
        if (!handling) {
            handling = true;

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (listener != null) listener.actionPositive();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (listener != null) listener.actionNegative();
                    break;
            }
            
            handling = false;
        }
    }

    public void setDescriptionView(TextView descriptionView) {
        this.descriptionView = descriptionView;
    }

    public void setItvPackage(ItvPackage itvPackage) {
        this.itvPackage = itvPackage;
    }

    public void setOnTipsSelectedListener(OnTipsSelectedListener listener) {
        this.listener = listener;
    }

    public void setTipsDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void setTipsDialogButton(String positive, String negative) {
        if (null == dialog) {
            Logger.e("cn.drarito.update.TipsView", "AlertDialog Is Null");
            throw new RuntimeException("Tips AlertDialog Must Be Set First!");
        }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, this);
    }

    public void show() {
    	handler.post(new Runnable() {
            @Override
            public void run() {
                if (getDialog(TipsDialog.this) != null) getDialog(TipsDialog.this).show();
            }
        });
    }

    public void show(OnTipsSelectedListener listener) {
        // A null listener keeps the one set earlier, so show(null) reuses it.
        if (listener != null) this.listener = listener;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getDialog(TipsDialog.this) != null) {
                    // The description is rebuilt on every show, so a package set through
                    // setItvPackage since the last show is reflected.
                    String result = UpdateManager.packageChecker.formatDescription(getContext(TipsDialog.this), getItvPackage(TipsDialog.this));
                    getDescriptionView(TipsDialog.this).setText(result);
                    getDialog(TipsDialog.this).show();

                    if (isSendKeyOnShow(TipsDialog.this)) {
                        //自动发送两次向下按键事件
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Instrumentation's synchronous key sending is not allowed on the
                                // main thread, so the two presses run on a separate thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // 模拟按下向下箭头按钮
                                        Instrumentation inst = new Instrumentation();
                                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
                                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
                                    }
                                }.start();
                            }
                        }, 1000);    //延迟1秒
                        // Cleared right after scheduling; later show(listener) calls only refresh
                        // text and button visibility unless setSendKeyOnShow turns it back on.
                        setSendKeyOnShow(TipsDialog.this, false);
                    }
                    
                    boolean negativeHide = UpdateManager.loaderHelper.negativeButtonHide();
                    // GONE removes the decline button from the layout instead of only hiding it.
                    int visibility = negativeHide ? View.GONE : View.VISIBLE;
                    Button button = getDialog(TipsDialog.this).getButton(DialogInterface.BUTTON_NEGATIVE);
                    
                    // The button is null when no negative button was registered, so the visibility
                    // change is skipped.
                    if (button != null) button.setVisibility(visibility);
                }
            }
        });
    }

    public interface OnTipsSelectedListener {
        void actionNegative();
        void actionPositive();
    }
}
