/*
 * Starts installation of an update package file, decrypting it first when its name ends in "imgs".
 * Plain files get an offline description and go to startRecovery, which begins a RecoveryTask
 * countdown for an existing, readable file. Encrypted files go through OfflineDecryptTask, whose
 * success callback re-enters installPackage with the decrypted file. fail, which also serves as
 * the RecoveryTask failure callback, shows a system error view.
 */
package upgrade;

import android.content.Context;
import android.text.TextUtils;

import cn.drarito.framework.base.util.Logger;
import app.update.task.OfflineDecryptTask;
import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.SystemException;
import update.UpdateManager;

import java.io.File;

public class UpgradeInstaller implements RecoveryTask.FailListener {
    private static final String TAG = "appUpgrade";
    private Context context = null;
    /**
     * True from the start of a decryption until the decrypted file reaches installPackage or the
     * decryption fails.
     */
    private boolean encryptedMode = false;

    public UpgradeInstaller(Context context) {
        this.context = context;
    }

    /**
     * A null, missing or unreadable file is ignored without calling fail; only an exception while
     * creating or starting the task reports a failure.
     */
    private void startRecovery(final File file, final ItvPackage pack) {
        Logger.i(TAG, "start install package");
        if (file == null) {
            return;
        }
        try {
            if (file.exists() && file.canRead()) {
                RecoveryTask task = new RecoveryTask(this.context, file, this);
                task.recoveryDelay(pack);
            }
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void fail() {
        SystemException ex = new SystemException(ExceptionEnum.ExcSys, "package_recovery_fail");
        String errmsg = ex.getErrorMessage(this.context);
        UpdateManager.loaderHelper.showExceptionView(errmsg, true);
    }

    public void installEncrypt(File file, final ItvPackage pack) {
        OfflineDecryptTask.DecryptCallback cb = new OfflineDecryptTask.DecryptCallback() {
            @Override
            public void fail(String path) {
                UpgradeInstaller.this.encryptedMode = false;
                if (!TextUtils.isEmpty(path)) {
                    // deleteOnExit removes the temporary file only when the process exits, not
                    // immediately.
                    new File(path).deleteOnExit();
                    Logger.d(UpgradeInstaller.TAG, "delete temp decrypt file");
                }
            }

            @Override
            public void ok(File decryptFile) {
                UpgradeInstaller.this.installPackage(decryptFile, pack);
            }
        };
        OfflineDecryptTask task = new OfflineDecryptTask(this.context, file, cb);
        task.execute(new String[0]);
    }

    /**
     * Looks the file up by package name plus suffix; for example, the name "update" and the suffix
     * ".zip" give "update.zip". The file then goes straight to startRecovery, skipping the
     * description and decryption logic of installPackage(File, ItvPackage).
     */
    public void installPackage(ItvPackage itvPackage) {
        String packageFile = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
        File file = UpdateManager.packageManager.getUpdatePackage(packageFile);
        startRecovery(file, itvPackage);
    }

    public void installPackage(String fullPath, ItvPackage itvPackage) {
        installPackage(new File(fullPath), itvPackage);
    }

    public void installPackage(File file, ItvPackage itvPackage) {
        try {
            // The size is stored before branching, so when the callback re-enters, the encrypted
            // file's length is replaced by the decrypted file's length.
            itvPackage.setPackageSize((int) file.length());
            // Files ending in "imgs" are encrypted and must be decrypted first.
            if (file.getName().endsWith("imgs")) {
                this.encryptedMode = true;
                itvPackage.setDescription("离线加密包更新");
                installEncrypt(file, itvPackage);
            } else {
                // encryptedMode stays set while an encrypted package is decrypted, so its decrypted
                // file keeps the encrypted description.
                if (!this.encryptedMode) {
                    itvPackage.setDescription("离线包更新");
                }
                this.encryptedMode = false;
                startRecovery(file, itvPackage);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
