/*
 * Decrypts an encrypted upgrade package that UpgradePackageManager holds into a temporary file,
 * then renames it to the final package location. The copy reads through an AES CipherInputStream
 * in 128 KB chunks. In the OTA path it also posts itself to a Handler about once a second, and
 * run() turns the ProgressLoader counters into rate, size, percent and remaining-time strings for
 * the listeners. The stopped flag, set by stop() or onDestroy(), ends the loop; the partial files
 * are then deleted and a BisException is thrown. I/O failures delete the files and throw
 * FileException.
 */
package app.download;

import android.os.Handler;
import android.util.Log;

import app.upgrade2.UpgradePackageManager;
import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.FileException;
import cn.drarito.update.tool.CipherTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import util.EventDispatcher;
import util.MathUtil;
import util.ResourceUtils;
import app.net.UpdateProgressListener;
import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;

/**
 * Implements Runnable only so run() can be posted to the handler as the progress tick.
 */
public class PackageDecryptor extends ProgressLoader implements Runnable {
    private static final String TAG = "itvUpgrade";
    /**
     * True only while a decrypt call is inside its copy, so run() reports nothing once a call has
     * ended.
     */
    private boolean decrypting = false;
    private Handler handler = null;

    /**
     * Handler built with no Looper argument binds to the constructing thread's Looper, so every
     * posted run() executes on that thread.
     */
    public PackageDecryptor() {
        this.handler = new Handler();
    }

    /**
     * Removes final and temporary files for both the normal and recovery layouts, whichever mode
     * produced them.
     */
    private void deletePackageFiles(ItvPackage itvPackage) {
        UpgradePackageManager packageManager = UpdateManager.packageManager;
        String packageFileName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
        packageManager.deleteUpdatePackageOnExist(packageFileName);
        packageManager.deleteUpdateTempPackageOnExist(packageFileName);
        packageManager.deleteRecoveryPackageOnExist();
        packageManager.deleteRecoveryTempPackageOnExist();
    }

    // Sleeps after each chunk while a speed limit of at most 512 KB/s is set.
    private void throttle(int lastReadBytes, int readBytes) {
        try {
            if (speedLimitKb > 0 && speedLimitKb <= 512) {
                int kb = (lastReadBytes + readBytes) / 1024;
                // The sleep in milliseconds shrinks as the limit rises: a 200 KB/s limit sleeps
                // 312 ms per chunk, and a 512 KB/s limit sleeps 0 ms.
                int sleep = Math.abs(512 - speedLimitKb);
                Logger.d("itvUpgrade", String.valueOf(kb) + "sleep : " + String.valueOf(sleep));
                Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void decryptOtaPackage(android.content.Context context, ItvPackage itvPackage) throws BisException, FileException {
        // Resets the shared counters and stop flag before the first progress post, so the previous
        // run's values are not reported.
        stopped = false;
        decrypting = true;
        downloadedBytes = 0;
        handler.post(this);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        CipherInputStream cipherInputStream = null;
        UpgradePackageManager packageManager = UpdateManager.packageManager;
        String packageFileName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
        byte[] buffer = new byte[131072];
        File tmpFile;
        // In recovery mode an existing recovery package is removed first and output goes to the
        // recovery temp file; otherwise the temp file is named after the package.
        if (UpdateManager.config.recoveryMode) {
            packageManager.deleteRecoveryPackageOnExist();
            tmpFile = packageManager.createRecoveryTempPackage();
        } else {
            tmpFile = packageManager.createUpdateTempPackage(packageFileName);
        }
        // Fails before any stream is opened if the encrypted source is missing or no temp file
        // could be created; nothing is deleted in that case.
        if (!packageManager.encryptPackageAvailableAndExist(packageFileName) || tmpFile == null) {
            decrypting = false;
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        }
        try {
            File encryptFile = packageManager.getEncryptPackage(packageFileName);
            // The length is cast to int, so totals and progress are counted as int bytes.
            totalBytes = (int) encryptFile.length();
            if (progressBar != null) {
                progressBar.setMax(totalBytes);
            }
            sizeMb = MathUtil.divide(totalBytes, 1048576, 2, 6);
            // Mode 2 is Cipher.DECRYPT_MODE, so bytes are decrypted as they are read through the
            // stream.
            Cipher cipher = CipherTool.createAES128Cipher(2, CipherTool.key);
            fileInputStream = new FileInputStream(encryptFile);
            cipherInputStream = new CipherInputStream(fileInputStream, cipher);
            fileOutputStream = new FileOutputStream(tmpFile);
            int bytesRead;
            long lastTime = System.currentTimeMillis();
            while (true) {
                if (stopped) break;
                // Once more than a second has passed, that iteration posts a progress tick instead
                // of reading, and the next iteration resumes the copy.
                if (System.currentTimeMillis() - lastTime > 1000L) {
                    handler.post(this);
                    lastTime = System.currentTimeMillis();
                } else if ((bytesRead = cipherInputStream.read(buffer)) != -1) {
                    throttle(0, bytesRead);
                    // getRate drains bytesInInterval on each tick, which gives the bytes copied
                    // since the previous tick.
                    bytesInInterval += bytesRead;
                    downloadedBytes += bytesRead;
                    if (progressBar != null) {
                        progressBar.setProgress(downloadedBytes);
                    }
                    fileOutputStream.write(buffer, 0, bytesRead);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any read, write or cipher error removes every file for the package and surfaces as
            // FileException.
            packageManager.deleteAll(packageFileName);
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        } finally {
            decrypting = false;
            // The three streams are passed on here, and any of them may still be null if setup
            // failed partway.
            EventDispatcher.dispatch(TAG, fileInputStream, cipherInputStream, fileOutputStream);
        }
        Handler currentHandler = handler;
        // Cancels a pending tick so run() is not called after the copy has finished.
        if (currentHandler != null) currentHandler.removeCallbacks(this);
        // A stop leaves the loop normally, so the partial output is discarded here and a localized
        // stop message is thrown as BisException.
        if (stopped) {
            decrypting = false;
            deletePackageFiles(itvPackage);
            String error = ResourceUtils.getResString(context, "package_decompression_stop");
            throw new BisException(error);
        }
        File targetFile;
        if (UpdateManager.config.recoveryMode) {
            targetFile = packageManager.getRecoveryPackage();
        } else {
            targetFile = packageManager.getUpdatePackage(packageFileName);
        }
        // The decrypted file is published only after a complete copy; if the rename fails, all
        // package files are removed.
        if (!tmpFile.renameTo(targetFile)) {
            decrypting = false;
            Logger.e(TAG, "Update Package Rename Fail!");
            deletePackageFiles(itvPackage);
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        }
    }

    /**
     * Runs the same decrypt-then-rename flow for a package keyed by its bare name, without
     * progress ticks, throttling or recovery mode.
     */
    public void decryptThirdPartyPackage(android.content.Context context, ItvPackage itvPackage) throws BisException, FileException {
        Log.i("itvUpgrade", "start decryptThirdPartyPackage.............");
        stopped = false;
        decrypting = true;
        downloadedBytes = 0;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        CipherInputStream cipherInputStream = null;
        UpgradePackageManager packageManager = UpdateManager.packageManager;
        String packageName = itvPackage.getPackageName();
        byte[] buffer = new byte[131072];
        Log.i("itvUpgrade", "start createUpdateTempPackage.............");
        File tmpFile = packageManager.createUpdateTempPackage(packageName);
        if (!packageManager.encryptPackageAvailableAndExist(packageName) || tmpFile == null) {
            decrypting = false;
            Log.i("itvUpgrade", "start encryptPackage Exist.............");
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        }
        try {
            File encryptFile = packageManager.getEncryptPackage(packageName);
            Cipher cipher = CipherTool.createAES128Cipher(2, CipherTool.key);
            fileInputStream = new FileInputStream(encryptFile);
            cipherInputStream = new CipherInputStream(fileInputStream, cipher);
            fileOutputStream = new FileOutputStream(tmpFile);
            while (true) {
                if (stopped) break;
                int bytesRead = cipherInputStream.read(buffer);
                if (bytesRead == -1) {
                    Log.i("itvUpgrade", "end decryptThirdPartyPackage.............");
                    break;
                }
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            // Cleans up with deleteAllThirdPkg rather than deleteAll.
            packageManager.deleteAllThirdPkg(packageName);
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        } finally {
            decrypting = false;
            EventDispatcher.dispatch(TAG, fileInputStream, cipherInputStream, fileOutputStream);
        }
        if (stopped) {
            decrypting = false;
            deletePackageFiles(itvPackage);
            // deletePackageFiles builds names from name plus suffix, so the temp file under the
            // bare name is removed separately.
            packageManager.deleteUpdateTempPackageOnExist(packageName);
            String error = ResourceUtils.getResString(context, "package_decompression_stop");
            throw new BisException(error);
        }
        // The final file is the update package named after the package with .zip appended.
        if (!tmpFile.renameTo(packageManager.getUpdatePackage(packageName + ".zip"))) {
            decrypting = false;
            deletePackageFiles(itvPackage);
            packageManager.deleteUpdateTempPackageOnExist(packageName);
            throw new FileException(ExceptionEnum.ExcFile, "package_decompression_fail");
        }
    }

    public boolean isDecrypting() {
        return decrypting;
    }

    /**
     * Makes any running loop exit at its next check and cancels pending ticks before dropping the
     * handler.
     */
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(this);
            handler = null;
        }
        stopped = true;
        decrypting = false;
    }

    @Override
    public void run() {
        try {
            // getRate must run before getRemainTime, because it sets speedKb from this tick's
            // bytes and the remaining-time estimate divides by speedKb.
            String rate = getRate();
            String strSize = getStrSize();
            int intSize = getIntSize();
            String percent = getPercent();
            String remain = getRemainTime();
            // The loader's own listener and the global holder listener get the same values, and
            // only while a decrypt is running.
            if (listener != null && decrypting) {
                listener.decodeInfo(intSize, strSize, rate, percent, remain);
            }
            UpdateProgressListener holderListener = UpdateManager.listenerHolder.listener;
            if (holderListener != null && decrypting) {
                holderListener.decodeInfo(intSize, strSize, rate, percent, remain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
