/*
 * Keeps the list of offline download tasks in memory and persists it to SharedPreferences as
 * "version|Base64 of the Java-serialized list". It also manages each task's directory,
 * saveDir/resourceId/bitrate. Every public entry that reads tasks first calls ensureLoaded to load
 * the list lazily. Changes to the list and to task status happen under lock, and each change is
 * followed by saveTasks. Playlist files inside task directories are 3DES-encrypted with the class
 * key through saveEncryptedString and readEncryptedFile. A stored version of 0 marks data that
 * adjustFileExtensions must migrate once; version 1 means migrated or newly created.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.CryptoUtils;
import com.jaldelio.playProxy.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OfflineTaskStore {

    // 本地文件 3DES 密钥（24 字节，占位值）
    private static byte[] key = new byte[24];

    /**
     * Stays null until loadTasks runs. After that it is never null again, because every load path
     * assigns a list.
     */
    private static List<OfflineTask> tasks = null;
    /**
     * Expected number of files for adjustFileExtensions. getProgress divides doneFileNum by this
     * value.
     */
    private static int totalFileNum = 0;
    private static int doneFileNum = 0;
    /**
     * Persisted as the prefix of the stored value. adjustFileExtensions runs only while this is 0.
     */
    private static int version = 0;

    /**
     * Guards tasks and task status. ensureLoaded instead synchronizes on the class, which is a
     * different monitor.
     */
    private static final Object lock = new Object();

    static {
        // Runs once, when the class is first initialized.
        LogUtils.d("m3u8", "OTask constructor");
    }

    public static void addTask(Context context, OfflineTask task) {
        ensureLoaded(context);
        synchronized (lock) {
            // Task ids are compared ignoring case, so "A1" and "a1" count as the same task and the
            // second one is not added.
            if (!hasTask(context, task.getTaskId())) {
                LogUtils.d("m3u8", String.format(Locale.US, "add task: %s", task.getTaskId()));
                tasks.add(task);
                saveTasks(context);
            } else {
                LogUtils.d("m3u8", String.format(Locale.US, "add task(exists): %s", task.getTaskId()));
            }
        }
    }

    /**
     * One-time migration that strips extensions from every file in every existing task directory,
     * matching the extension-less names toLocalPlaylist builds. It then marks the store as version
     * 1. Its progress can be polled from another thread with getProgress.
     */
    public static void adjustFileExtensions(Context context) throws Exception {
        ensureLoaded(context);
        synchronized (lock) {
            // Already migrated, or the store was created fresh with version 1.
            if (version > 0)
                return;

            try {
                LogUtils.d("m3u8", "adjust file extension start");
                doneFileNum = 0;
                totalFileNum = 0;
                int numTasks = tasks.size();
                for (int i = 0; i < numTasks; i++) {
                    OfflineTask task = tasks.get(i);
                    // Estimates each task's files as its downloaded segments plus two more. For
                    // example, tasks with 10 and 5 segments give 17.
                    totalFileNum += task.getTsDownloadedNum() + 2;
                }

                for (int i = 0; i < numTasks; i++) {
                    OfflineTask task = tasks.get(i);
                    String taskDirStr = OfflineTaskStore.getTaskDir(task);
                    File taskDir = new File(taskDirStr);
                    if (!taskDir.exists() || !taskDir.isDirectory())
                        continue;
                    File[] files = taskDir.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        File file = files[j];
                        if (file.exists() && file.isFile()) {
                            String oldFileName = file.getPath();
                            // A name that comes back the same, ignoring case, is not renamed. It
                            // is still counted as done.
                            String newFileName = CommonUtils.replaceFileExtension(oldFileName, "");
                            if (!oldFileName.equalsIgnoreCase(newFileName))
                                file.renameTo(new File(newFileName));
                            doneFileNum++;
                        }
                    }
                }

                // Set only after the whole loop completes. On an exception, version stays 0 and
                // the migration runs again on the next call.
                version = 1;
                saveTasks(context);
                LogUtils.d("m3u8", String.format(Locale.US, "adjust file extension start finish, file num:%d/%d", doneFileNum, totalFileNum));
            } catch (Exception e) {
                LogUtils.d("m3u8", "adjustFileExtension failed: " + e.toString());
            }
        }
    }

    /**
     * Reads the list without taking lock. addTask calls it while already holding lock.
     */
    public static boolean hasTask(Context context, String taskId) {
        ensureLoaded(context);
        int n = tasks.size();
        for (int i = 0; i < n; i++) {
            if (tasks.get(i).getTaskId().equalsIgnoreCase(taskId))
                return true;
        }
        return false;
    }

    /**
     * Deletes a file, or a directory tree depth-first so each directory is empty before its own
     * delete. A missing path is a no-op. Errors are logged, not thrown.
     */
    public static void deleteFileOrFolder2(String fileOrFolder) {
        try {
            File file = new File(fileOrFolder);
            if (!file.exists())
                return;
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    deleteFileOrFolder2(f.getAbsolutePath());
                }
                file.delete();
            }
        } catch (Exception e) {
            LogUtils.d("m3u8", String.format(Locale.US, "deleteFileOrFolder(%s) failed: %s", fileOrFolder, e.toString()));
        }
    }

    /**
     * Reports migration progress from 0 to 1. It is 1.0 once version is above 0, and 0.0 before
     * any files are counted.
     */
    public static double getProgress(Context context) {
        ensureLoaded(context);
        if (version > 0)
            return 1.0;
        if (totalFileNum == 0)
            return 0.0;
        double progress = doneFileNum * 1.0 / totalFileNum;
        // Capped so that only a version change reports completion. For example, 17 done of 17
        // gives 0.9999 until version is set to 1.
        return progress > 0.9999 ? 0.9999 : progress;
    }

    /**
     * Picks the first running task that still has segments left. If there is none, it picks the
     * first ready one. Either way, the returned task has its segment list loaded. Returns null
     * when no task qualifies.
     */
    public static OfflineTask getNextDownloadTask(Context context) {
        ensureLoaded(context);
        synchronized (lock) {
            int numTasks = tasks.size();
            for (int i = 0; i < numTasks; i++) {
                OfflineTask task = tasks.get(i);
                if (task.getStatus() == OfflineTaskStatus.running &&
                        task.getTsDownloadedNum() < task.getTsTotalNum()) {
                    // Rebuilds the segment list from the encrypted "online" playlist file when it
                    // is empty. If the file cannot be read, readEncryptedFile returns an empty
                    // string, which gives an empty list.
                    if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
                        String taskDirStr = OfflineTaskStore.getTaskDir(task);
                        String onlineFileLocal = taskDirStr + "/online";
                        task.setTsTasks(M3u8Parser.getTsSegments(readEncryptedFile(onlineFileLocal)));
                    }
                    return task;
                }
            }

            for (int i = 0; i < numTasks; i++) {
                OfflineTask task = tasks.get(i);
                if (task.getStatus() == OfflineTaskStatus.ready &&
                        task.getTsDownloadedNum() < task.getTsTotalNum()) {
                    if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
                        String taskDirStr = OfflineTaskStore.getTaskDir(task);
                        String onlineFileLocal = taskDirStr + "/online";
                        task.setTsTasks(M3u8Parser.getTsSegments(readEncryptedFile(onlineFileLocal)));
                    }
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Uses the downloaded count as the index of the next segment. The task's segment list must be
     * loaded, as getNextDownloadTask does, and must hold more entries than that count.
     */
    public static String getNextTsUrl(OfflineTask task) {
        synchronized (lock) {
            int idx = task.getTsDownloadedNum();
            List<String> tsTasks = task.getTsTasks();
            return tsTasks.get(idx);
        }
    }

    public static List<OfflineTask> getAllTasks(Context context) {
        ensureLoaded(context);
        // Returns the shared list itself. Callers see later changes, and they iterate it without
        // lock.
        return tasks;
    }

    public static OfflineTask findTask(Context context, String taskId) {
        ensureLoaded(context);
        synchronized (lock) {
            int n = tasks.size();
            for (int i = 0; i < n; i++) {
                OfflineTask task = tasks.get(i);
                if (task.getTaskId().equalsIgnoreCase(taskId))
                    return task;
            }
            return null;
        }
    }

    /**
     * Creates the directory as a side effect when it does not exist. This includes calls made only
     * to delete it.
     */
    public static String getTaskDir(OfflineTask task) {
        String fileDir = task.getSaveDir() + "/" + task.getResourceId() + "/" + task.getBitrate();
        File file = new File(fileDir);
        if (!file.exists())
            file.mkdirs();
        return fileDir;
    }

    /**
     * Class-level synchronization means two threads never load at the same time. Every caller
     * after the first sees the loaded list.
     */
    public static synchronized void ensureLoaded(Context context) {
        if (tasks == null) {
            loadTasks(context);
            LogUtils.d("m3u8", String.format(Locale.US, "OTask loaded tasks(%d), version:%d", tasks.size(), version));
        }
    }

    /**
     * Decrypts the whole file as a string with key. Any failure, including a missing file, is
     * logged and returns an empty string instead of throwing.
     */
    public static String readEncryptedFile(String filePathLocal) {
        try {
            InputStream in = new FileInputStream(filePathLocal);
            String encryptedString = CommonUtils.inputStreamToString(in);
            return CryptoUtils.decrypt3DES(encryptedString, key);
        } catch (Exception e) {
            LogUtils.d("m3u8", "loadString failed: " + e.toString());
            return "";
        }
    }

    public static void loadTasks(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
            String val = sp.getString("tasks", "");
            // No stored value means a new store. It starts at version 1, so no extension migration
            // runs.
            if (CommonUtils.isNullOrEmpty(val)) {
                tasks = new ArrayList<>();
                version = 1;
                return;
            }

            // Base64 output contains no '|', so a value without a version prefix splits into one
            // part and is read as version 0.
            String[] items = val.split("\\|");
            if (items.length == 2) {
                version = Integer.parseInt(items[0], 10);
                val = items[1];
            } else {
                version = 0;
            }
            byte[] bytes = Base64.decode(val, Base64.DEFAULT);
            ByteArrayInputStream	bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            tasks = (List<OfflineTask>) ois.readObject();
            ois.close();
            bis.close();
        } catch (Exception e) {
            // Corrupt or undeserializable data is replaced by an empty list. version keeps
            // whatever value was parsed before the failure.
            tasks = new ArrayList<>();
            LogUtils.d("m3u8", "loadTasks failed: " + e.toString());
        }
    }

    /**
     * Sets the task to paused and cancels its active download. Finished and failed tasks keep
     * their status.
     */
    public static void pauseTask(Context context, OfflineTask task) {
        ensureLoaded(context);
        if (task == null)
            return;
        synchronized (lock) {
            if (task.getStatus() == OfflineTaskStatus.finished || task.getStatus() == OfflineTaskStatus.failed)
                return;
            LogUtils.d("m3u8", String.format(Locale.US, "pause task: %s", task.getTaskId()));
            task.setStatus(OfflineTaskStatus.paused);
            DownloadCore.getInstance().cancelDownload(task.getTaskId());
            saveTasks(context);
        }
    }

    public static void removeAllTasks(Context context) {
        ensureLoaded(context);
        synchronized (lock) {
            LogUtils.d("m3u8", "remove all tasks");
            DownloadCore.getInstance().cancelDownload(null);
            int numTasks = tasks.size();
            for (int i = 0; i < numTasks; i++) {
                OfflineTask task = tasks.get(i);
                deleteTaskFiles(task);
            }
            // Clears the list only after each task's files are deleted. The empty list is then
            // persisted.
            tasks.clear();
            saveTasks(context);
        }
    }

    public static void removeTask(Context context, OfflineTask task) {
        ensureLoaded(context);
        if (task == null)
            return;
        synchronized (lock) {
            LogUtils.d("m3u8", String.format(Locale.US, "remove task: %s", task.getTaskId()));
            // List.remove uses the task's equals, not the case-insensitive id match that findTask
            // uses.
            tasks.remove(task);
            DownloadCore.getInstance().cancelDownload(task.getTaskId());
            // 删除文件
            deleteTaskFiles(task);
            saveTasks(context);
        }
    }

    /**
     * Deletes the bitrate directory, then deletes its resource directory if no other bitrate
     * directories remain.
     */
    public static void deleteTaskFiles(OfflineTask task) {
        String taskDir = getTaskDir(task);
        deleteFileOrFolder2(taskDir);
        // 删除资源空目录
        removeEmptyResourceDir(task);
    }

    /**
     * Removes saveDir/resourceId only when it has no entries left. Other bitrates of the same
     * resource keep it alive.
     */
    public static void removeEmptyResourceDir(OfflineTask task) {
        String resourceDir = task.getSaveDir() + "/" + task.getResourceId();
        try {
            File file = new File(resourceDir);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                int numFiles = files.length;
                if (numFiles == 0)
                    file.delete();
            }
        } catch (Exception e) {
            LogUtils.d("m3u8", String.format(Locale.US, "removeVodCacheDirectoryEmpty(%s) failed: %s", resourceDir, e.toString()));
        }
    }

    /**
     * Makes this task the running one. Running and finished tasks are left as they are.
     */
    public static void resumeTask(Context context, OfflineTask task) {
        ensureLoaded(context);
        if (task == null)
            return;
        synchronized (lock) {
            if (task.getStatus() == OfflineTaskStatus.running || task.getStatus() == OfflineTaskStatus.finished)
                return;
            LogUtils.d("m3u8", String.format(Locale.US, "resume task: %s", task.getTaskId()));
            // Demotes the first running task found to ready, keeping a single running task. It
            // runs again once this task completes or pauses.
            for (OfflineTask t : tasks) {
                if (t.getStatus() == OfflineTaskStatus.running) {
                    t.setStatus(OfflineTaskStatus.ready);
                    break;
                }
            }
            task.setStatus(OfflineTaskStatus.running);
            saveTasks(context);
        }
    }



    // 保存前先加密,读取时先解密
    public static boolean saveEncryptedString(String string, String filePathLocal) {
        // Encrypts the whole string with key and overwrites any existing file. Returns false after
        // logging on any failure.
        try {
            String encryptedString = CryptoUtils.encrypt3DES(string, key);
            File ff = new File(filePathLocal);
            FileOutputStream oos = new FileOutputStream(ff);
            oos.write(encryptedString.getBytes("UTF-8"));
            oos.close();
            return true;
        } catch (Exception e) {
            LogUtils.d("m3u8", "saveString failed: " + e.toString());
        }
        return false;
    }

    /**
     * Serializes the entire list on each call and stores it under "tasks" as version|Base64.
     * loadTasks reverses exactly this format.
     */
    public static void saveTasks(Context context) {
        synchronized (lock) {
            try {
                ByteArrayOutputStream	bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(tasks);
                byte[] bytes = bos.toByteArray();
                String val = Base64.encodeToString(bytes, Base64.DEFAULT);
                val = String.valueOf(version) + "|" + val;
                oos.close();
                bos.close();

                SharedPreferences sp = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("tasks", val);
                // commit() writes synchronously on the calling thread.
                editor.commit();
            } catch (Exception e) {
                LogUtils.d("m3u8", "saveTasks failed: " + e.toString());
            }
        }
    }

}
