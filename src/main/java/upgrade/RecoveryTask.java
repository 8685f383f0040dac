/*
 * Runs a visible countdown before installing an update package, then hands the file to either
 * OtaInstaller or RecoverySystem. recoveryDelay saves the package info, posts the task to a static
 * CountdownHandler and shows the dialog. Each run sends a tick message and reposts itself a second
 * later. The handler turns ticks into updateCountdown calls until the count goes negative, then
 * stops the reposting and sends the install message. Install failures go to the FailListener.
 */
package upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;

import cn.drarito.framework.base.util.Logger;
import app.update.ui.CountDownDialog;
import cn.drarito.update.core.api.bean.ItvPackage;
import util.ResourceUtils;
import update.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class RecoveryTask implements Runnable {
    /**
     * Static and replaced by each new task, so getHandler returns the handler of the most recently
     * constructed task.
     */
    private static CountdownHandler handler;
    private Context context = null;
    private int countdown;
    private CountDownDialog progressDialog;
    private FailListener failListener;
    private File packageFile;

    public interface FailListener {
        void fail();
    }

    public RecoveryTask(Context context, File packageFile, FailListener failListener) {
        int second = UpdateManager.config.countdownSeconds;
        this.countdown = second;
        this.progressDialog = null;
        this.failListener = null;
        this.packageFile = null;
        this.context = context;
        this.packageFile = packageFile;
        this.failListener = failListener;
        this.countdown = second;
        handler = new CountdownHandler(context, this);
        this.progressDialog = new CountDownDialog(context, handler);
    }

    public static CountdownHandler getHandler() {
        return handler;
    }

    private void installUpdate(Context context) {
        this.progressDialog.dismiss();
        try {
            String model = UpdateManager.config.productModel;
            // These device models install through the OTA utility instead of RecoverySystem.
            if (!ResourceUtils.empty(model) && (model.trim().toLowerCase(Locale.ENGLISH).equals("mpa340a") || model.trim().toLowerCase(Locale.ENGLISH).equals("mpa340b") || model.trim().toLowerCase(Locale.ENGLISH).equals("mpa340"))) {
                OtaInstaller installer = new OtaInstaller(context);
                installer.installPackage(this.packageFile);
                return;
            }
            RecoverySystem.installPackage(context, this.packageFile);
        } catch (IOException e2) {
            e2.printStackTrace();
            this.failListener.fail();
        } catch (Exception e) {
            e.printStackTrace();
            this.failListener.fail();
        }
    }

    /**
     * Refreshes the dialog only while the count is not negative, and decrements after each tick.
     * Starting at 3, the ticks show 3, 2, 1 and 0; the fifth tick sees -1 and triggers the
     * install, about four seconds after the first tick.
     */
    private void updateCountdown() {
        if (this.countdown >= 0) {
            this.progressDialog.refresh(this.countdown);
        }
        int remaining = this.countdown;
        this.countdown = remaining - 1;
        if (remaining < 0) {
            handler.removeCallbacks();
            Message msg = handler.obtainMessage(6);
            handler.sendMessage(msg);
        }
    }

    /**
     * Reports the start and saves the package info before the first tick is posted, so both happen
     * before any install attempt.
     */
    public void recoveryDelay(ItvPackage pack) {
        if (pack.isChangeDescription()) {
            pack.setDescription("更新开始");
        }
        UpdateManager.reporter.reportStartRecovery(pack);
        Logger.d("app.upgrade.RecoveryCounter", "Recovery start : save package info");
        UpdateManager.packageManager.saveBeforeRecovery(this.context, pack, true);
        handler.post(this);
        this.progressDialog.show();
    }

    @Override
    public void run() {
        Message msg = handler.obtainMessage(1, Integer.valueOf(this.countdown));
        handler.sendMessage(msg);
        handler.postDelayed(this, 1000L);
    }

    /**
     * Holds the task weakly, so pending messages do not keep it alive; once it is collected,
     * messages are ignored. The no-argument Handler constructor binds it to the looper of the
     * thread that creates it, so ticks and the install run on that thread.
     */
    public static class CountdownHandler extends Handler {
        public WeakReference<RecoveryTask> task;
        public Context context = null;

        public CountdownHandler(Context context, RecoveryTask task) {
            this.context = context;
            this.task = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecoveryTask task = this.task.get();
            if (task != null) {
                switch (msg.what) {
                    case 1:
                        task.updateCountdown();
                        break;
                    case 6:
                        task.installUpdate(this.context);
                        break;
                }
            }
        }

        /**
         * Removes pending posts of this task from the static handler, which stops the one-second
         * reposting started by run.
         */
        public void removeCallbacks() {
            RecoveryTask task = this.task.get();
            RecoveryTask.getHandler().removeCallbacks(task);
        }
    }
}
