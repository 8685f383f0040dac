/*
 * Maps upgrade keys to file locations and creates, checks and deletes those files. Update packages
 * and their key.temp partial downloads live in UpdateManager.config.downloadDir, and encrypted
 * packages live in its encrypt subdirectory. Recovery images are in config.recoveryDir, while the
 * server package description and the pre-install version record sit under the app cache directory
 * in upgrade/. Create methods pair a get method with ensureFileReady, delete methods pair it with
 * deleteFileIfExists, and availability checks pair it with ready. Text loading, saving, copying
 * and readiness checks are delegated to fileStore.
 */
package app.upgrade2;

import android.content.Context;
import android.util.Log;

import cn.drarito.framework.base.util.Logger;
import util.ResourceUtils;
import update.UpdateManager;
import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradePackageManager {

    private static final String TAG = "itvUpgrade";

    /**
     * Created in the constructor and used for every text load, save, copy and readiness check.
     */
    private TextFileManager fileStore = null;

    public static final String ENCRYPT_DIR_NAME = "encrypt";

    public UpgradePackageManager() {
        fileStore = new TextFileManager();
    }

    /**
     * 如果文件不存在，则创建其所在目录和文件本身。
     *
     * @param f 目标文件
     * @return 文件可用：File; 文件不可用: null
     */
    private File ensureFileReady(File f) {
        // Creation is tried only for a missing file; an existing file goes straight to the ready
        // check, and a null argument skips creation.
        if (f != null && !f.exists()) {
            try {
                File pFile = f.getParentFile();
                // Parent directories come first because createNewFile fails when the parent is
                // missing.
                if (!pFile.exists()) {
                    pFile.mkdirs();
                }
                boolean fCreateResult = f.createNewFile();
                // createNewFile returns false when the file already exists by then; that case is
                // also treated as unusable.
                if (!fCreateResult) {
                    Logger.w(TAG, "Target Package File Cant Not Create! : "
                            + f.getAbsolutePath());
                    return null;
                }
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage() + " : " + f.getAbsolutePath());
                e.printStackTrace();
                return null;
            }
        }
        // Even a freshly created file must pass ready before it is returned.
        if (!ready(f)) {
            return null;
        } else {
            return f;
        }
    }

    /**
     * 在升级包描述信息文件所在目录下创建一个临时文件：temp_package********.tmp
     * <p>
     * 该方法会创建一个临时文件并返回。
     *
     * @param packageFile 升级包描述信息文件：cache/upgrade/package
     * @return 当前临时文件：File(true) or null(false)
     */
    private File createTempInfoFile(File packageFile) {
        File tmpFile = null;
        try {
            File pFile = packageFile.getParentFile();
            if (!pFile.exists()) {
                boolean result = pFile.mkdirs();
                if (!result) {
                    Logger.w(TAG, "Create Parent Package Info File Fail ! "
                            + pFile.getAbsolutePath());
                    return null;
                }
            }
            // createTempFile puts a random part between prefix and suffix, e.g.
            // temp_package12345.tmp, in the same directory as the package file.
            tmpFile = File.createTempFile("temp_package", ".tmp", pFile);
            boolean tmpFileReady = ready(tmpFile);
            if (!tmpFileReady) {
                Logger.w(TAG, "Package Info File Not Ready ! "
                        + pFile.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            Logger.w(TAG, e.getMessage());
            e.printStackTrace();
        }
        // On IOException tmpFile is still null, since only createTempFile throws it, so null is
        // returned.
        return tmpFile;
    }

    /**
     * Logs the outcome but never throws or reports a failed delete to the caller.
     */
    private void deleteFileIfExists(File file) {
        if (file.exists()) {
            if (file.delete()) {
                Logger.d(TAG, "delete exist : " + file.getPath() + " success");
            } else {
                Logger.d(TAG, "delete exist : " + file.getPath() + " fail");
            }
        } else {
            Logger.d(TAG, "delete not exist : " + file.getPath());
        }
    }

    private void deleteThirdPartyFiles(String fileName) {

        // Removes fileName.zip and then fileName.temp from the download directory, skipping
        // whichever is missing.
        File zipFile = new File(UpdateManager.config.downloadDir + File.separator + fileName + ".zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }

        File tempFile = new File(UpdateManager.config.downloadDir + File.separator + fileName + ".temp");
        if (tempFile.exists()) {
            tempFile.delete();
        }

    }

    /**
     * 复制文件
     */
    public boolean copy(File src, File dst) {
        return fileStore.copy(src, dst);
    }

    /**
     * 生成一个加密包临时文件
     *
     * @return 生成结果：File(可用) or null(不可用)
     */
    public File createEncryptTempPackage(String key) {
        File f = getEncryptTempPackage(key);
        // Returns null when the encrypt temp file can't be created or isn't ready.
        return ensureFileReady(f);
    }

    /**
     * 创建一个recovery临时文件
     *
     * @return 生成结果：File(可用) or null（不可用）
     */
    public File createRecoveryTempPackage() {
        File f = getRecoveryTempPackage();
        return ensureFileReady(f);
    }

    /**
     * 创建一个升级临时文件。
     *
     * @return 生成的升级临时文件：File
     */
    public File createUpdateTempPackage(String key) {
        File f = getUpdateTempPackage(key);
        return ensureFileReady(f);
    }

    /**
     * 删除缓存中的所有升级包及临时文件
     */
    public void deleteAll(String key) {
        // Clears update, encrypt and recovery files plus their temps; the two recovery deletions
        // ignore key because recovery paths are fixed.
        Logger.d(TAG, "delete all package cache start");
        deleteUpdatePackageOnExist(key);
        deleteUpdateTempPackageOnExist(key);
        deleteEncryptPackageOnExist(key);
        deleteEncryptTempPackageOnExist(key);
        deleteRecoveryPackageOnExist();
        deleteRecoveryTempPackageOnExist();
    }

    /**
     * Third-party cleanup removes the zip and its temp plus the encrypted package for the same
     * key.
     */
    public void deleteAllThirdPkg(String key) {
        deleteThirdPartyFiles(key);
        deleteEncryptPackageOnExist(key);
    }

    /**
     * 删除加密包目录
     */
    public void deleteEncryptPackage() {
        String dirPath = UpdateManager.config.downloadDir
                + File.separator + UpgradePackageManager.ENCRYPT_DIR_NAME + File.separator;

        File dirFile = new File(dirPath);

        // File.delete removes a directory only when it is empty, so a non-empty encrypt directory
        // stays and is logged as fail.
        if (dirFile.isDirectory()) {
            if (dirFile.delete()) {
                Logger.d(TAG, "delete encrypt dir : success");
            } else {
                Logger.d(TAG, "delete encrypt dir : fail");
            }
        }
    }

    public void deleteEncryptPackageOnExist(String key) {
        deleteFileIfExists(getEncryptPackage(key));
    }

    public void deleteEncryptTempPackageOnExist(String key) {
        deleteFileIfExists(getEncryptTempPackage(key));
    }

    /**
     * 删除安装前的应用版本信息文件。
     */
    public void deleteLastAppInfoFileOnExist(Context context) {
        File file = getLastAppInfoFile(context);
        if (file == null) {
            return;
        }
        // A missing file is only logged; delete is still called and then reports fail.
        if (!file.exists()) {
            Logger.d(TAG, "version cache file not exist");
        }
        if (file.delete()) {
            Logger.d(TAG, "delete last app info cache success : " + file.getAbsolutePath());
        } else {
            Logger.d(TAG, "delete last app info cache fail : " + file.getAbsolutePath());
        }
    }

    public void deleteOldThirdPartyPkg(String key) {
        File oldThirdPartyPkgPath;
        // A key containing the encrypt suffix anywhere points into the encrypt directory; any
        // other key points to the plain download path.
        if (key.contains(UpdateManager.config.encryptSuffix)) {
            //删除旧版本中的 加密的 第三方应用
            oldThirdPartyPkgPath = getEncryptPackage(key);
        } else {
            //删除旧版本中的 非加密的 第三方应用
            oldThirdPartyPkgPath = getUpdatePackage(key);
        }
        // Deletes without an existence check; a missing file logs false.
        boolean del = oldThirdPartyPkgPath.delete();
        Log.i(TAG, "deleteOldThirdPartyPkg =" + del);
    }


    public void deleteOtherApk(String key) {
        Log.i(TAG, "deleteOtherApk fileName = " + key);
        File downFilePath = new File(UpdateManager.config.downloadDir);
        if (downFilePath.isDirectory()) {
            File[] files = downFilePath.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Every .apk except key in the download directory is deleted. For example, with
                // key app2.apk, both app1.apk and old.apk go, while app2.apk and non-.apk files
                // stay.
                if (!files[i].getName().equals(key) && files[i].getName().endsWith(".apk")) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * 删除recovery包文件
     */
    public void deleteRecoveryPackageOnExist() {
        File f = getRecoveryPackage();
        Logger.d(TAG, "deleteRecoveryPackageOnExist " + f.getAbsolutePath());
        deleteFileIfExists(f);
    }

    /**
     * 删除recovery的临时文件:update.img.temp
     */
    public void deleteRecoveryTempPackageOnExist() {
        File f = getRecoveryTempPackage();
        Logger.d(TAG, "deleteRecoveryTempPackageOnExist " + f.getAbsolutePath());
        deleteFileIfExists(f);
    }

    /**
     * 删除缓存中的升级包文件
     * <p>
     *     先将升级包重命名，再删除原文件和重命名后的文件
     * </p>
     *
     */
    public void deleteUpdatePackageOnExist(String key) {
        File f = getUpdatePackage(key);
        // The rename target is the full path with the current time in milliseconds appended to it.
        String rn = f.getAbsolutePath() + System.currentTimeMillis();
        File d = new File(rn);
        boolean renameTo = f.renameTo(d);
        Log.i(TAG, "renameTo=" + renameTo);
        Log.i(TAG, "op=" + f.getAbsolutePath());
        Log.i(TAG, "to=" + d.getAbsolutePath());

        if (renameTo) {
            Log.i(TAG, "rename del file");
        }

        // Both paths go to deleteFileIfExists. After a successful rename, the original logs as not
        // existing and the renamed file is removed. After a failed rename, the original is removed
        // and the second path logs as not existing.
        deleteFileIfExists(f);
        deleteFileIfExists(d);
    }

    /**
     * 删除当前缓存中的升级临时文件:key.temp
     */
    public void deleteUpdateTempPackageOnExist(String key) {
        File f = getUpdateTempPackage(key);
        Logger.d(TAG, "deleteUpdateTempPackageOnExist " + f.getAbsolutePath());
        deleteFileIfExists(f);
    }


    /**
     * 检查加密包文件可用且存在
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean encryptPackageAvailableAndExist(String key) {
        File f = getEncryptPackage(key);
        return ready(f);
    }

    /**
     * 检查加密包临时文件存在以及可用性。
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean encrytTempPackageAvailableAndExist(String key) {
        File f = getEncryptTempPackage(key);
        return ready(f);
    }

    /**
     * 获取加密包文件。
     * <p>如果所在目录不存在，则创建对应目录，然后返回该文件。</p>
     *
     * @return 加密包文件：encrypt目录下的加密包
     */
    public File getEncryptPackage(String key) {
        String path = UpdateManager.config.downloadDir
                + File.separator + UpgradePackageManager.ENCRYPT_DIR_NAME;
        String fullName;
        // Uses contains, not endsWith. A key with the suffix anywhere is used unchanged; otherwise
        // the suffix is appended, so key app with suffix S gives downloadDir/encrypt/appS.
        if (key.contains(UpdateManager.config.encryptSuffix)) {
            fullName = key;
        } else {
            fullName = key + UpdateManager.config.encryptSuffix;
        }
        String absPath = path + File.separator + fullName;
        File ef = new File(absPath);
        File pf = ef.getParentFile();
        // The encrypt directory is created on every lookup, including delete and availability
        // checks.
        if (!pf.exists()) {
            pf.mkdirs();
        }
        return ef;
    }

    /**
     * 获取加密包临时文件。
     *
     * @return 当前临时文件：encrypt目录下的文件
     */
    public File getEncryptTempPackage(String key) {
        String path = UpdateManager.config.downloadDir
                + File.separator + UpgradePackageManager.ENCRYPT_DIR_NAME;
        String fullName;
        if (key.contains(UpdateManager.config.encryptSuffix)) {
            fullName = key;
        } else {
            fullName = key + UpdateManager.config.encryptSuffix;
        }

        // Same naming as getEncryptPackage plus .temp, e.g. key app gives encrypt/appS.temp.
        String absPath = path + File.separator + fullName + ".temp";
        File ef = new File(absPath);
        File pf = ef.getParentFile();
        if (!pf.exists()) {
            pf.mkdirs();
        }
        return ef;
    }

    public String getLastAppInfo(Context context) {
        File f = getLastAppInfoFile(context);
        // Returns what loadTxT gives for the last_version file, which saveBeforeRecovery writes as
        // JSON.
        return fileStore.loadTxT(f);
    }

    /**
     * 获取安装前的应用版本信息文件。用于系统恢复时版本信息比对。
     *
     * @return 上一次应用信息描述：cache/upgrade/last_version
     */
    public File getLastAppInfoFile(Context context) {
        File cf = context.getCacheDir();
        // A null cache directory yields null, which deleteLastAppInfoFileOnExist and
        // savePackageInfo check for.
        if (cf == null) {
            Logger.e(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }
        String lastVersionFileName = cf.getAbsolutePath() + "/upgrade/last_version";
        return new File(lastVersionFileName);
    }

    /**
     * 获取缓存中的服务器新版本升级信息文件。
     * @return 升级包信息，来自文件：cache/upgrade/package
     */
    public ItvPackage getPackageInfo(Context context) {
        ItvPackage itvPackage = null;
        try {
            File versionFile = getPackageInfoFile(context);
            String desc;
            JSONObject packageJson;
            // A missing or unready file leaves itvPackage null, yet the success message is still
            // logged; any read or JSON parse exception returns null.
            if (ready(versionFile)) {
                desc = fileStore.loadTxT(versionFile);
                packageJson = new JSONObject(desc);
                itvPackage = ItvPackage.parsePackageJson(packageJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
            return null;
        }
        Logger.d(TAG, "update package info cache get success");
        return itvPackage;
    }

    public File getPackageInfoFile(Context context) {
        File cf = context.getCacheDir();
        if (cf == null) {
            Logger.e(TAG, "Context Get FilesDir Is null! Reason : System Unknown");
            return null;
        }
        // The same file savePackageInfo writes and getPackageInfo parses.
        String packageFileName = cf.getAbsolutePath() + "/upgrade/package";
        return new File(packageFileName);
    }

    /**
     * recovery包描述对象
     *
     * @return File
     */
    public File getRecoveryPackage() {
        // Fixed name update.img in the recovery directory, independent of any key.
        String tmpName = UpdateManager.config.recoveryDir + File.separator + "update.img";
        return new File(tmpName);
    }

    public File getRecoveryTempPackage() {
        String aCompressFileName = UpdateManager.config.recoveryDir + File.separator + "update.img.temp";
        return new File(aCompressFileName);
    }

    public File getThirdZipPkg(String key) {
        String path = UpdateManager.config.downloadDir + File.separator;
        String absPath = path + key;
        // .zip is appended unless the path already contains .zip anywhere, e.g. game gives
        // game.zip, and game.zip stays unchanged.
        if (!absPath.contains(".zip")) {
            absPath = absPath + ".zip";
        }
        Log.i(TAG, "getThirdZipPkg filePath = " + absPath);
        return new File(absPath);
    }

    /**
     * 获取升级包文件
     *
     * @param key 文件名
     * @return 下载目录下的升级包文件
     */
    public File getUpdatePackage(String key) {
        String absPath = UpdateManager.config.downloadDir + File.separator + key;
        Log.i(TAG, "getUpdatePackage filePath = " + absPath);
        return new File(absPath);
    }

    /**
     * 获取下载中的临时文件
     *
     * @param key 文件名
     * @return 下载目录下的临时文件: key.temp
     */
    public File getUpdateTempPackage(String key) {
        // The partial download sits beside the finished package, e.g. app.apk and app.apk.temp.
        String absPath = UpdateManager.config.downloadDir + File.separator + key + ".temp";
        return new File(absPath);
    }

    public void onDestroy() {
        Logger.i(TAG, "destroy nothing");
    }

    /**
     * 检查文件可用且存在
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean ready(File file) {
        return fileStore.ready(file);
    }

    /**
     * 检查Recovery包可用且存在
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean recoveryPackageAvailableAndExist() {
        File f = getRecoveryPackage();
        return ready(f);
    }

    /**
     *  检查Recovery临时文件存在。
     *  @return boolean
     */
    public boolean recoveryTempPackageAvailableAndExist() {
        File f = getRecoveryTempPackage();
        return ready(f);
    }

    /**
     * 在进入recovery模式前保存当前版本信息到文件中，用于后续检查。
     */
    public void saveBeforeRecovery(Context context, ItvPackage packageInfo, boolean isUpgrade) {
        // Without package info nothing is written and any previous record stays.
        if (packageInfo == null) {
            return;
        }
        File file = getLastAppInfoFile(context);
        JSONObject jo = new JSONObject();
        try {
            // Records the upgrade flag, the running version from config, the start time in
            // milliseconds, the update type (empty string when missing) and the package size.
            jo.put("upgrade", isUpgrade);
            jo.put("lastVersion", UpdateManager.config.currentVersion);
            jo.put("startTime", System.currentTimeMillis());

            final String updateType = packageInfo.getUpdateType();
            if (!ResourceUtils.empty(updateType)) {
                jo.put("u_type", updateType);
            } else {
                jo.put("u_type", "");
            }
            jo.put("file_size", packageInfo.getPackageSize());
            // The old record is deleted so ensureFileReady recreates an empty file before saveTxT
            // writes the new JSON.
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    Logger.w(TAG, "TargetFile Delete Fail : " + file.getAbsolutePath());
                }
            }
            file = ensureFileReady(file);
            // If the file can't be created or isn't ready, the record is skipped silently.
            if (file == null) {
                return;
            }
            File pf = file.getParentFile();
            if (!pf.exists()) {
                if (!pf.mkdirs()) {
                    Logger.w(TAG, "Create LastAppInfo Parent File Fail Before Upgrade!");
                }
            }

            fileStore.saveTxT(file, jo.toString());
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public void savePackageInfo(Context context, String packageInfoDesc) {
        File vf = getPackageInfoFile(context);
        if (vf == null) {
            return;
        }
        File pFile = vf.getParentFile();
        if (!pFile.exists()) {
            if (!pFile.mkdirs()) {
                Logger.e(TAG, "Mkdirs Fail! " + pFile.getAbsolutePath());
            }
        }

        // The temp file sits in the package file's directory and is passed with the target and
        // text to saveTmp2TxT; it is null when creation failed.
        File tmpFile = createTempInfoFile(vf);
        fileStore.saveTmp2TxT(vf, tmpFile, packageInfoDesc);
    }

    /**
     * 检查文件包可用且存在
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean updatePackageAvailableAndExist(String key) {
        // An empty key returns false before any path is built, so the bare download directory is
        // never checked.
        if (ResourceUtils.empty(key)) {
            return false;
        }
        File f = getUpdatePackage(key);
        Log.i(TAG, "updatePackageAvailableAndExist targetFile =" + f.getAbsolutePath());
        return ready(f);
    }

    /**
     * 升级临时文件存在且可用。
     *
     * @return 检查结果：可用：true，不可用：false
     */
    public boolean updateTempPackageAvailableAndExist(String key) {
        // Same empty-key guard, here checking key.temp instead of the finished package.
        if (ResourceUtils.empty(key)) {
            return false;
        }

        File f = getUpdateTempPackage(key);
        return ready(f);
    }
}
