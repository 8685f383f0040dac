/*
 * Shows a system-level alert that counts down before a recovery step and lets the remote's D-pad
 * stop or confirm it. The constructor reads four strings and builds the dialog once. Each
 * remaining second is then pushed in from outside through refresh(seconds), which rewrites the
 * button label and the message. Any arrow key stops the countdown through
 * callback.removeCallbacks(). A center key press followed by its release sends message 6 to the
 * same callback, unless dismiss() ran first.
 */
package app.update.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import upgrade.RecoveryTask.CountdownHandler;
import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;
import util.ResourceUtils;

public class CountDownDialog implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
    private AlertDialog dialog = null;
    private CountdownHandler callback = null;

    /**
     * Set by dismiss(); once true, a center-key release no longer sends anything to the callback.
     */
    private boolean dismissed = false;
    /**
     * True only between a center key-down and its key-up, so a release with no matching press
     * inside this dialog does nothing.
     */
    private boolean pressed = false;
    private String startContent = null;
    private String endContent = null;
    private String noticeContent = null;
    private String buttonText = null;

    public CountDownDialog(Context context, CountdownHandler callback) {
        this.callback = callback;
        this.buttonText = ResourceUtils.getResString(context, "button_positive_recovery");
        this.startContent = ResourceUtils.getResString(context, "content_recovery_start");
        this.endContent = ResourceUtils.getResString(context, "content_recovery_end");
        this.noticeContent = ResourceUtils.getResString(context, "content_notice_recovery");

        this.dialog = buildDialog(context);
    }

    // 创建自定义弹出框窗口类型
    private AlertDialog buildDialog(Context context) {
        int theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setTitle(ResourceUtils.getResString(context, "title_recovery"));
        builder.setPositiveButton(buttonText,this);
        // The first text uses the configured countdown length, e.g. with 10 it reads startContent
        // + "10" + endContent + noticeContent, and the button starts without the "(n)" suffix that
        // refresh adds.
        builder.setMessage(startContent + String.valueOf(UpdateManager.config.countdownSeconds) + endContent + noticeContent);
        builder.setOnKeyListener(this);
        AlertDialog dialog = builder.create();
        // An overlay or system-alert window type lets the dialog appear without an activity
        // window; the type is picked by SDK level because TYPE_APPLICATION_OVERLAY is only
        // available from Android O.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); //设置弹出框窗口类型
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
        dismissed = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // empty method
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key event returns true, so back and other keys are consumed here and never reach
        // the dialog's default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Arrow keys stop the countdown and drop the seconds from both button and
                    // message, leaving only the notice text.
                    setButton(DialogInterface.BUTTON_POSITIVE, buttonText);
                    this.dialog.setMessage(noticeContent);
                    callback.removeCallbacks();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Key-down only arms the press and focuses the positive button; the message is
                    // sent on the matching key-up.
                    pressed = true;
                    Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setSelected(true);
                    button.setFocusable(true);
                    button.setClickable(true);
                    button.requestFocus();
                    callback.removeCallbacks();
                    break;
            }
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (!dismissed && pressed && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                pressed = false;
                // Message code 6 goes to the countdown handler.
                Message msg = callback.obtainMessage(6);
                callback.sendMessage(msg);
            }
            return true;
        }
        return true;
    }

    public void refresh(int seconds) {
        // For example, refresh(5) labels the button buttonText + "(5)" and rebuilds the message
        // with 5.
        setButton(DialogInterface.BUTTON_POSITIVE, buttonText + "(" + String.valueOf(seconds) + ")");
        dialog.setMessage(startContent + String.valueOf(seconds) + endContent + noticeContent);
    }

    /*
    设置dialog中按钮的文字并显示该按钮(具体的参数见API)
    注意，需要在show之后按钮才会出现
	 */
    public void setButton(int which, String text) {
        // Before show() there is no button view, so only the label registered below is updated and
        // appears once shown.
        Button button = dialog.getButton(which);
        if (button != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }

        // Only positive and negative ids re-register the label with this listener; any other id
        // gets just the visible-button update above.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.setButton(which, text, this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.setButton(which, text, this);
                break;
        }
    }

    /**
     * A null argument keeps the current dialog instead of clearing it.
     */
    public void setCountDialog(AlertDialog dialog) {
        this.dialog = (dialog == null) ? this.dialog : dialog;
    }

    public void setCountDialogButton(String text) {
        if (null == dialog) {
            Logger.e("cn.drarito.update.CountView", "AlertDialog Is Null");
            throw new RuntimeException("CountView AlertDialog Must Be Set First!");
        }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, this);
    }

    public void setTitle(String title) {
        if (dialog != null) dialog.setTitle(title);
    }

    public void show() {
        if (dialog != null) dialog.show();
    }
}
