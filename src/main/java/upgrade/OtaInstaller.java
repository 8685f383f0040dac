/*
 * Installs an OTA package through OtaUpgradeUtils and offers static helpers that classify a
 * storage path by the running Android API level. Packages already under /cache are passed straight
 * to OtaUpgradeUtils.installPackage. Any other file is addressed by name under /udisk: a recovery
 * command naming it is written to /cache/recovery/command, registerBattery is called and the
 * upgrade is started. The path helpers compare prefixes that differ between API 15, API 16, and
 * API 17 or later.
 */
package upgrade;

import android.content.Context;
import android.os.Build;

import com.amlogic.update.OtaUpgradeUtils;

import cn.drarito.framework.base.util.Logger;
import util.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class OtaInstaller {
    private static final String MNT_SD_PATH = "/mnt/sd";
    private static final String SDCARD_EXTERNAL_PATH = "/sdcard/external_sdcard";
    private static final String SDCARD_PATH = "/sdcard";
    private static final int ANDROID_4_0_3 = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    private static final int ANDROID_4_1 = 16;
    private static final int ANDROID_4_2 = 17;
    private static final String STORAGE_SD_PATH = "/storage/sd";
    private static final String STORAGE_EXTERNAL_SD_PATH = "/storage/external_storage/sd";
    private static final String STORAGE_EXTERNAL_SDCARD_PATH = "/storage/external_storage/sdcard";
    private static final String TAG = "appUpgrade";
    private OtaUpgradeUtils otaUtils = null;
    private Context context = null;

    public OtaInstaller(Context context) {
        this.context = context;
        this.otaUtils = new OtaUpgradeUtils(context);
    }

    // Writes the recovery command that points at the package on the USB disk.
    private boolean writeUpdateCommand(String fileName) {
        // Creates the recovery directory and the command file if they are missing; a failure to
        // create them returns false before anything is written.
        File file = new File("/cache/recovery/command");
        try {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // For a file named update.zip and the locale en_US, the command is
        // "--update_package=/udisk/update.zip" and "--locale=en_US" on two lines. The file is
        // overwritten, not appended to.
        String command = "--update_package=/udisk/" + fileName + "\n--locale=" + Locale.getDefault().toString();
        Logger.i(TAG, command);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(command.getBytes());
            // Once the write succeeds, the result is true even if closing the stream throws.
            try {
                fos.close();
                return true;
            } catch (IOException e2) {
                e2.printStackTrace();
                return true;
            }
        } catch (IOException e4) {
            e4.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return false;
                } catch (IOException e5) {
                    e5.printStackTrace();
                    return false;
                }
            }
            return false;
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            throw th;
        }
    }

    public static boolean isICSupdate() {
        return Build.VERSION.SDK_INT == ANDROID_4_0_3;
    }

    public static boolean isMediaPart(String path) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // True only below API 17, for paths under /sdcard that are not under
        // /sdcard/external_sdcard. "/sdcard/update.zip" gives true on API 16 and false on API 17.
        if (sdkVersion >= ANDROID_4_2 || !path.startsWith(SDCARD_PATH) || path.startsWith(SDCARD_EXTERNAL_PATH)) {
            return false;
        }
        return true;
    }

    /**
     * Each API level has its own external card prefix: API 15 and 16 use /sdcard/external_sdcard,
     * and API 17 and later use /storage/external_storage/sdcard. Other levels, such as API 14,
     * always give false.
     */
    public static boolean isSdcard(String path) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion == ANDROID_4_0_3 && path.startsWith(SDCARD_EXTERNAL_PATH)) {
            return true;
        }
        if (sdkVersion == ANDROID_4_1 && path.startsWith(SDCARD_EXTERNAL_PATH)) {
            return true;
        }
        return sdkVersion >= ANDROID_4_2 && path.startsWith(STORAGE_EXTERNAL_SDCARD_PATH);
    }

    public static boolean isUdisk(String path) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion == ANDROID_4_0_3 && path.startsWith(MNT_SD_PATH) && !path.contains("sdcard")) {
            return true;
        }
        if (sdkVersion == ANDROID_4_1 && path.startsWith(STORAGE_SD_PATH) && !path.contains("sdcard")) {
            return true;
        }
        // The contains check excludes card paths that share the prefix, so
        // /storage/external_storage/sdcard/x is not a USB disk on API 17 even though it starts
        // with /storage/external_storage/sd.
        return sdkVersion >= ANDROID_4_2 && path.startsWith(STORAGE_EXTERNAL_SD_PATH) && !path.contains("sdcard");
    }

    /**
     * Only the file name is kept for paths outside /cache, so /mnt/sd/ota/update.zip is installed
     * as /udisk/update.zip. Throws for a null file, an empty name or a failed command write.
     */
    public void installPackage(File file) throws Exception {
        if (file != null) {
            String path = file.getPath();
            if (!ResourceUtils.empty(path) && path.startsWith("/cache")) {
                OtaUpgradeUtils.installPackage(this.context, file);
                return;
            }
            String fileName = file.getName();
            if (ResourceUtils.empty(fileName)) {
                throw new Exception("upgrade fail!  OTA file name is null");
            }
            if (!writeUpdateCommand(fileName)) {
                throw new Exception("upgrade fail!  OTA script file created fail");
            }
            this.otaUtils.registerBattery();
            File tempFile = new File("/udisk/" + fileName);
            this.otaUtils.upgrade(tempFile, null, 2);
            return;
        }
        throw new Exception("upgrade fail!  OTA file is null");
    }
}
