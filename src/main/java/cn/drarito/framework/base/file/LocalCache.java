/*
 * Keeps each enum entry's subdirectory of the app cache directory under a byte limit. The cache
 * root comes from the first Context passed in and is then reused statically. checkSize walks each
 * subdirectory recursively, sorts the files newest first, and deletes older ones once the running
 * total passes the limit. clear deletes every file but leaves the directories.
 */
package cn.drarito.framework.base.file;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum LocalCache {

    /**
     * 1024 * 1024 * 20 is 20,971,520 bytes.
     */
    IMAGE("image", 1024 * 1024 * 20),;

    private String dirName;
    private long maxBytes;
    private static File cacheBaseDir = null;

    LocalCache(String dirName, long maxBytes){
        this.dirName = dirName;
        this.maxBytes = maxBytes;
    }

    private static List<File> listFiles(File file){
        List<File> files = new ArrayList<File> ();
        // A file or directory that is not both readable and writable is skipped, along with
        // everything beneath it.
        if (file != null && file.canWrite () && file.canRead ()){
            if (file.isFile ()){
                files.add (file);
            }else {
                for (String fileName: file.list ()) {
                    File temp = new File (file, fileName);
                    if (temp.isFile ())
                        files.add (temp);
                    else
                        files.addAll (listFiles (temp));
                }
            }
        }
        return files;
    }

    private static File getCacheBaseDir(Context context){
        if (cacheBaseDir != null)
            return cacheBaseDir;
        cacheBaseDir = context.getCacheDir ();
        cacheBaseDir.mkdirs ();
        return cacheBaseDir;
    }

    public static void checkSize(Context context){
        if (context == null)
            return;

        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        for (LocalCache localCache: LocalCache.values ()) {
            // An exception for one entry is swallowed, so the remaining entries are still checked.
            try {
                List<File> files = listFiles (new File (getCacheBaseDir (context), localCache.dirName));
                Collections.sort (files, new Comparator<File>(){
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.compare (rhs.lastModified (), lhs.lastModified ());
                    }
                });

                long size = 0;
                for (File file: files) {
                    // The check runs before adding, so the file that crosses the limit is kept.
                    // With a 20 MiB limit and files of 15, 10 and 5 MiB newest first, the first
                    // two stay (25 MiB total) and the 5 MiB file is deleted.
                    if (size <= localCache.maxBytes)
                        size += file.length ();
                    else
                        file.delete ();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void clear(Context context){
        for (LocalCache localCache: LocalCache.values ())
            for (File file: listFiles (new File (getCacheBaseDir (context), localCache.dirName)))
                file.delete ();
    }

    public File getPath(Context context){
        File path = new File (getCacheBaseDir (context), dirName);
        path.mkdirs ();
        return path;
    }
}
