/*
 * Downloads update packages over HTTP into a temp file, resuming with a Range request when the
 * file already holds bytes and retrying inside a loop until the body is read to its end or the
 * inherited stopped flag is set. The OTA path keeps byte counts that run(), posted on a Handler
 * about once a second, turns into listener progress callbacks. When an attempt throws,
 * checkResponseCode either pauses up to a second via waitForStop and lets the loop retry, or
 * reports failure and throws. finishDownload then moves the temp file to its final place and
 * reports the end status through the reporter. The downloading, waiting and powerOut flags are
 * shared between the download methods and run().
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.FileException;
import cn.drarito.update.exception.NetException;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.drarito.framework.base.util.Logger;
import app.net.UpdateProgressListener;
import util.EventDispatcher;
import util.MathUtil;
import util.ResourceUtils;
import update.UpdateManager;

public class OtaDownloader extends ProgressLoader implements Runnable {
    private static final String TAG ="itvUpgrade";
    /**
     * Set true only once the OTA body stream is open, and cleared on finish or failure; run()
     * calls listeners only while it is true.
     */
    private boolean downloading = false;
    /**
     * True while waitForStop pauses after a failed attempt; run() does not repost itself while
     * this holds, so the per-second loop halts until scheduleProgressUpdate is called again.
     */
    private boolean waiting = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * run() executes on that thread.
     */
    private Handler handler = null;

    /**
     * Set from outside through setPowerOut and consumed by the next ranged request, which then
     * steps the resume offset back by 1 MiB.
     */
    private boolean powerOut = false;

    public OtaDownloader() {
        handler = new Handler();
    }

    /**
     * Resets every shared flag, cancels any queued run(), deletes stored files under the bare
     * package name (no suffix) and reports status "0"; the exception message is the reason unless
     * the status was 404.
     */
    private void onDownloadFailed(Exception e, int responseCode, ItvPackage itvPackage) {
        downloading = false;
        waiting = false;
        powerOut = false;
        UpdateManager.packageManager.deleteAll(itvPackage.getPackageName());
        handler.removeCallbacks(this);
        String reason = "unknown";
        if(e != null) {
            reason = e.getMessage();
            e.printStackTrace();
            Logger.w(TAG,reason);
        }
        // A 404 status overrides any exception message with a fixed not-found reason.
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            reason = "下载失败:更新包地址不存在";
        }
        reportStatus(itvPackage, reason, "0");
    }

    /**
     * Called after the OTA loop ends, either by a stop or a complete read; a stop deletes the
     * package, reports "0" and throws, otherwise the temp file is renamed to its final location.
     */
    private void finishDownload(Context ctx, String url, File tempPackage,
                                ItvPackage itvPackage) throws BisException {
        downloading = false;
        powerOut = false;
        handler.removeCallbacks(this);
        String pkgName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();
        if(stopped) {
            // The shared counter is cleared so a stopped download does not leave an old offset
            // behind.
            downloadedBytes = 0;
            Logger.d(TAG,"stop download");
            UpdateManager.packageManager.deleteAll(pkgName);
            reportStatus(itvPackage, "用户停止下载", "0");
            throw new BisException(ResourceUtils.getResString(ctx, "package_download_stop"));
        } else {
            // URLs ending in ".imgs" go to the encrypted-package location; all others go to the
            // update-package location.
            if (url.endsWith(".imgs")) {
                File encryptPackage = UpdateManager.packageManager.getEncryptPackage(pkgName);
                boolean op = tempPackage.renameTo(encryptPackage);
                if (!op) {
                    Logger.e(TAG,"Encrypt Update Package Rename Fail!");
                    UpdateManager.packageManager.deleteAll(pkgName);
                    reportStatus(itvPackage, "下载失败:本地更新文件重命名失败", "0");
                    throw new BisException(ExceptionEnum.ExcBis, "package_download_fail");
                }
            } else {
                File updatePackage = UpdateManager.packageManager.getUpdatePackage(pkgName);
                boolean op = tempPackage.renameTo(updatePackage);
                if (!op) {
                    Logger.e(TAG,"Update Package Rename Fail!");
                    UpdateManager.packageManager.deleteAll(pkgName);
                    reportStatus(itvPackage, "下载失败:本地更新文件重命名失败", "0");
                    throw new BisException(ExceptionEnum.ExcBis, "package_download_fail");
                }
                // In recovery mode the renamed package is copied to the recovery location and the
                // update copy deleted on success; a failed copy removes both recovery files and
                // throws.
                if (UpdateManager.config.recoveryMode) {
                    File recoveryPackage = UpdateManager.packageManager.getRecoveryPackage();
                    boolean copy = UpdateManager.packageManager.copy(updatePackage, recoveryPackage);
                    if (!copy){
                        Logger.e(TAG,"Recovery Package Copy Fail!");
                        UpdateManager.packageManager.deleteRecoveryPackageOnExist();
                        UpdateManager.packageManager.deleteRecoveryTempPackageOnExist();
                        reportStatus(itvPackage, "下载失败:本地更新文件复制到更新存储路径失败", "0");
                        throw new BisException(ExceptionEnum.ExcBis, "package_download_fail");
                    }else {
                        UpdateManager.packageManager.deleteUpdatePackageOnExist(pkgName);
                    }
                }
            }
            // Status "1" marks success; every failure or stop path in this class reports "0".
            reportStatus(itvPackage, "下载完成", "1");
        }
    }

    /**
     * Status -1 means no status was read in this call; it, 200 and 206 are treated as a broken
     * transfer and retried after waitForStop returns. For example a read timeout after a 206
     * retries from the current offset, while a 500 reports failure, calls listener.failure with
     * the caught exception and throws.
     */
    private void checkResponseCode(Context ctx, Exception e, int responseCode,
                                   HttpURLConnection connection, ItvPackage itvPackage)
            throws NetException, FileException, BisException {
        if(responseCode == -1 || responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
            waitForStop(ctx, e, responseCode, connection, itvPackage);
        } else {
            Logger.w(TAG,"Update Package Download Fail,Http Response Code Is : "
                    + String.valueOf(responseCode));
            onDownloadFailed(e, responseCode, itvPackage);
            NetException ex = new NetException(ExceptionEnum.ExcNet,
                    "package_download_fail");
            UpdateProgressListener listener = UpdateManager.listenerHolder.listener;
            if (listener != null) { listener.failure(e); }
            throw ex;
        }
    }

    /**
     * Spins on stopped for up to 1000 ms; if no stop arrives it posts run() once, which passes
     * waiting=true to listeners and then does not repost, and returns so the caller's loop
     * retries.
     */
    private void waitForStop(Context ctx, Exception e, int responseCode,
                             HttpURLConnection connection, ItvPackage itvPackage)
            throws NetException, FileException, BisException {
        waiting = true;
        long mark = System.currentTimeMillis();
        // busy-wait up to one second for a stop request before retrying
        while (!stopped) {
            long now = System.currentTimeMillis();
            if (now - mark >= 1000) {
                scheduleProgressUpdate(0);
                break;
            }
        }
        // A stop during the pause is handled as a failure and ends the download with the stop
        // message.
        if(stopped) {
            onDownloadFailed(e, responseCode, itvPackage);
            throw new BisException(ResourceUtils.getResString(ctx, "package_download_stop"));
        }
    }

    /**
     * Writes the status code and reason into the package object itself before handing it to the
     * reporter.
     */
    private void reportStatus(ItvPackage itvPackage, String reason, String code) {
        itvPackage.setStatus(code);
        itvPackage.setDescription(reason);
        UpdateManager.reporter.reportEndDownload(itvPackage);
    }

    /**
     * Removing first keeps at most one posting of this runnable queued from here; a delay of zero
     * or less posts for immediate execution.
     */
    private void scheduleProgressUpdate(long delay) {
        handler.removeCallbacks(this);
        if (delay > 0) {
            handler.postDelayed(this, delay);
        } else {
            handler.post(this);
        }
    }

    /**
     * Unlike the OTA path, an empty URL has no default fallback and the counter is not advanced
     * while reading, so progress is not driven; a complete read sets mode 755, decrypts when the
     * URL has the encrypt suffix and returns, while a stop ends the loop with the stop exception.
     */
    public void downloadThirdPartyPackage(Context ctx, ItvPackage itvPackage)
            throws NetException, FileException, BisException {
        stopped = false;
        RandomAccessFile saveFile = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        URL url;
        int responseCode = -1;
        Exception e = null;
        String pkgUrl = itvPackage.getPackageUrl();
        label = itvPackage.getPackageVersion();
        String pkgName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();

        if (TextUtils.isEmpty(pkgUrl)) {
            throw new NetException(ExceptionEnum.ExcNet,
                    "package_download_fail");
        }

        UpdateManager.packageManager.deleteOldThirdPartyPkg(pkgName);

        File tempPackage;
        // Encrypted downloads are placed in an "encrypt" subfolder of the download directory.
        if (pkgUrl.endsWith(UpdateManager.config.encryptSuffix)) {
            tempPackage = new File(UpdateManager.config.downloadDir
                    + File.separator + "encrypt", pkgName);
        } else {
            tempPackage = new File(UpdateManager.config.downloadDir, pkgName);
        }


        byte[] buffer = new byte[1024 * 1024];
        // The current temp file length becomes the resume offset, narrowed to int.
        downloadedBytes = (int) tempPackage.length();

        while (!stopped) {
            try {
                url = new URL(pkgUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setRequestMethod("GET");
                saveFile = new RandomAccessFile(tempPackage, "rwd");
                // A Range request is sent only when bytes already exist and the config enables
                // ranges; otherwise the whole file is requested.
                if (downloadedBytes > 0 && UpdateManager.config.rangeSupported) {
                    // after a power cut, step back one buffer before resuming
                    if (powerOut) {
                        // Steps back one buffer only when the offset exceeds 1 MiB: 3,500,000
                        // becomes 2,451,424, while 800,000 or exactly 1,048,576 stays as is.
                        if (downloadedBytes - 1024*1024 >0) {
                            downloadedBytes -= 1024*1024;
                        }
                        powerOut = false;
                    }
                    connection.setRequestProperty("Range", "bytes="
                            + downloadedBytes + "-");
                }
                connection.connect();
                responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.w(TAG,"HttpURLConnection response code : " + String.valueOf(responseCode));
                }
                totalBytes = connection.getContentLength();
                // A 200 reply to a ranged request carries the full body, so the file is truncated
                // and writing restarts at zero.
                if (downloadedBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    downloadedBytes = 0;
                    saveFile.setLength(0);
                }
                // For a 206 the content length covers only the rest, so the offset is added:
                // 2,000,000 held plus 8,000,000 sent gives 10,000,000, and writing resumes at byte
                // 2,000,000.
                if (downloadedBytes > 0) {
                    totalBytes += downloadedBytes;
                    saveFile.seek(downloadedBytes);
                }

                is = connection.getInputStream();

                int length = 0;
                // The stop flag is checked before every read; on a stop, length keeps the last
                // read count, not -1.
                while (!stopped && (length = is.read(buffer)) != -1) {
                    saveFile.write(buffer, 0, length);
                }
                // Only a read that reached end of stream counts as complete.
                if (length == -1) {
                    // waitFor blocks until chmod exits; a non-zero exit is only logged and the
                    // download still returns as successful.
                    Process cmdChmod = Runtime.getRuntime().exec(new String[]{
                            "chmod", "755", tempPackage.getAbsolutePath()});
                    int iExitValue = cmdChmod.waitFor();

                    if (iExitValue == 0) {
                        Log.i(TAG, "chmod File " + tempPackage.getAbsolutePath() + " success");

                        if (pkgUrl.endsWith(UpdateManager.config.encryptSuffix)) {
                            UpdateManager.decryptor.decryptThirdPartyPackage(ctx, itvPackage);
                        }
                    } else {
                        Log.e(TAG, "chmod File " + tempPackage.getAbsolutePath() + " failed");
                    }
                    Log.i(TAG, "ThirdParty package download success");
                    return;
                }
            } catch (Exception el) {
                // Any exception in the attempt, including from chmod or decryption, goes through
                // checkResponseCode, which either returns for a retry or throws.
                e = el;
                checkResponseCode(ctx, e, responseCode, connection, itvPackage);
            } finally {
                // Runs after every attempt, passing the connection, stream and file, any of which
                // may still be null if opening failed.
                EventDispatcher.dispatch(TAG, new Object[]{connection, is, saveFile});
            }
        }
        // Reached only once stopped is set.
        throw new BisException(ResourceUtils.getResString(ctx, "package_download_stop"));
    }

    /**
     * Falls back to config.defaultUrl when the package has no URL, removes any previous final
     * package, and needs the package manager to create the temp file; afterwards finishDownload
     * decides between stop and success by the stopped flag.
     */
    public void downloadOTAPackage(Context ctx, ItvPackage itvPackage)
            throws BisException, NetException, FileException {
        stopped = false;
        RandomAccessFile saveFile = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        URL url;
        int responseCode = -1;
        Exception e = null;
        String pkgUrl = itvPackage.getPackageUrl();
        label = itvPackage.getPackageVersion();
        String pkgName = itvPackage.getPackageName() + itvPackage.getPackageSuffix();

        if (TextUtils.isEmpty(pkgUrl)) {
            pkgUrl = UpdateManager.config.defaultUrl;
        }

        if (TextUtils.isEmpty(pkgUrl)) {
            throw new NetException(ExceptionEnum.ExcNet, "package_download_fail");
        }

        UpdateManager.packageManager.deleteUpdatePackageOnExist(pkgName);
        File tempPackage = pkgUrl.endsWith(UpdateManager.config.encryptSuffix) ?
                UpdateManager.packageManager.createEncryptTempPackage(pkgName) :
                UpdateManager.packageManager.createUpdateTempPackage(pkgName);
        if (tempPackage == null) {
            // A null temp file from the package manager ends the download before any request.
            throw new FileException(ExceptionEnum.ExcFile, "package_download_fail");
        }

        byte[] buffer = new byte[1024 * 1024];
        downloadedBytes = (int) tempPackage.length();

        while (!stopped) {
            try {
                url = new URL(pkgUrl);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setRequestMethod("GET");
                saveFile = new RandomAccessFile(tempPackage, "rwd");

                if (downloadedBytes > 0 && UpdateManager.config.rangeSupported) {
                    // after a power cut, step back one buffer before resuming
                    if(powerOut) {
                        if (downloadedBytes - 1024*1024 >0) {
                            downloadedBytes -= 1024*1024;
                        }
                        powerOut = false;
                    }
                    connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    // The progress bar shows the resume offset before the connection is made.
                    if(progressBar != null) {
                        progressBar.setProgress(downloadedBytes);
                    }
                }

                connection.connect();
                responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.w(TAG,"HttpURLConnection response code : " + String.valueOf(responseCode));
                }
                totalBytes = connection.getContentLength();
                if (downloadedBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    downloadedBytes = 0;
                    saveFile.setLength(0);
                }
                if (downloadedBytes > 0) {
                    totalBytes += downloadedBytes;
                    saveFile.seek(downloadedBytes);
                }

                if(progressBar != null) {
                    progressBar.setMax(totalBytes);
                }
                sizeMb = MathUtil.divide(totalBytes, 1024 * 1024, 2, 6);
                Logger.d(TAG,"the package size is : " + sizeMb + "MB");
                is = connection.getInputStream();
                // Leaving any waitForStop state and posting run() immediately restarts the
                // per-second progress loop.
                downloading = true;
                waiting = false;
                scheduleProgressUpdate(0);
                int length = 0;
                int envokeTime = 0;
                // bytesInInterval and downloadedBytes both grow by each read; the progress bar is
                // only updated on every third read.
                while (!stopped && (length = is.read(buffer)) != -1) {
                    envokeTime +=1;
                    bytesInInterval += length;
                    downloadedBytes += length;
                    if (progressBar != null && (envokeTime %3) == 0) {
                        progressBar.setProgress(downloadedBytes);
                    }
                    saveFile.write(buffer, 0, length);
                }

                // Leaves the retry loop on a complete read; a stop leaves it through the loop
                // condition instead.
                if (!stopped && length == -1) {
                    break;
                }
            } catch (Exception el) {
                e = el;
                checkResponseCode(ctx, e, responseCode, connection, itvPackage);
            } finally {
                EventDispatcher.dispatch(TAG, new Object[]{connection, is, saveFile});
            }
        }

        finishDownload(ctx, pkgUrl, tempPackage, itvPackage);
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Cancels queued progress posts and sets stopped, so the read loops, the retry loops and
     * waitForStop all end at their next check.
     */
    public void onDestroy() {
        if(handler!= null) {
            handler.removeCallbacks(this);
        }
        stopped = true;
        waiting = false;
    }

    /**
     * Builds the progress values from the inherited getters and sends them to both the inherited
     * listener and the global listener, only while downloading; reposting sits in finally so a
     * failing getter does not end the loop.
     */
    @Override
    public void run() {
        try {
            String rate = getRate();
            String strSize = getStrSize();
            int intSize = getIntSize();
            String percent = getPercent();
            String remainTime = getRemainTime();

            if (listener != null && downloading) {
                listener.downloadInfo(label, waiting, intSize, strSize, rate, percent, remainTime);
            }
            UpdateProgressListener listener = UpdateManager.listenerHolder.listener;
            if (listener != null && downloading) {
                listener.downloadInfo(label, waiting, intSize, strSize, rate, percent, remainTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(!waiting) {
                // Repeats about every 1000 ms unless waiting is set or callbacks are removed.
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Marks that the next resumed request should step back by one buffer.
     */
    public void setPowerOut(boolean powerOut) {
        this.powerOut = powerOut;
    }
}
