package config;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the device's configuration file under /system/etc, and loads and saves small text files
 * (download task list, pending reports).
 */
public class ConfigReader {
    private static final String TAG = "ConfigReader";

    /** Device configuration (device_model, active_leave_frame ...) set by the box's firmware. */
    public static final String SYS_ETC_CONFIG = "/system/etc/config.properties";

    private ConfigReader() {
    }

    /**
     * @return the properties of SYS_ETC_CONFIG, or null when the file is absent or unreadable
     */
    public static Properties readConfigFromSysEtc() {
        File file = new File(SYS_ETC_CONFIG);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            Log.w(TAG, "read " + SYS_ETC_CONFIG + " failed", e);
            return null;
        }
    }

    /**
     * @return the UTF-8 text of the file, or null when it does not exist or cannot be read
     */
    public static String loadString(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "load " + path + " failed", e);
            return null;
        }
    }

    /**
     * Writes the text (UTF-8) to the file, replacing it; creates the parent folders.
     *
     * @return whether the file was written
     */
    public static boolean saveString(String text, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "save " + path + " failed", e);
            return false;
        }
    }

    /**
     * @return free bytes on the file system holding path
     */
    public static long getLocalFreeSpace(String path) {
        return new File(path).getFreeSpace();
    }
}
