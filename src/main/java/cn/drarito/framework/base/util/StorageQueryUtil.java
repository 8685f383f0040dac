/*
 * Reports the free space on external storage as a readable string with a unit.
 */
package cn.drarito.framework.base.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * 内存查询类，提供获取系统存储空间大小的功能
 */
public class StorageQueryUtil {
    private static final String TAG = "storage";
    private static String[] units = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 根据传进来的单位数据量将字节大小转换成对应的大小
     */
    public static String getUnit(float size, float unit) {
        int index = 0;
        // Divides while the size is strictly above one unit, stopping at TB: 1536 with unit 1024
        // gives " 1.50 KB ", while exactly 1024 stays " 1024.00 B ".
        while (size > unit && index < 4) {
            size /= unit;
            index++;
        }
        // Uses the default locale, so the decimal separator may vary; the result keeps a leading
        // and a trailing space.
        return String.format(Locale.getDefault(), " %.2f %s ", size, units[index]);
    }

    /**
     * 查询外部存储剩余空间
     */
    public static String queryFreeSize() {
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getFreeBlocks();
        // Block size times free block count gives the free bytes as a long before scaling.
        long freeSpace = blockSize * availableBlocks;
        return getUnit(freeSpace, 1024f);
    }
}
