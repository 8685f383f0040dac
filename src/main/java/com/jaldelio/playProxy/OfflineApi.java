/*
 * Static entry point for offline HLS downloads. A class initializer sets up the HLS proxy and a
 * connect timeout, and passes two decoded keys to M3u8Parser. Most public calls start with resume,
 * which loads the task store and starts the shared DownloadCore. addTask turns a playlist URL into
 * an OfflineTask: it fetches the master playlist, picks a variant, rewrites the variant for
 * offline use, then saves both playlists and the task in OfflineTaskStore. Pause, resume, remove
 * and query calls look tasks up by id in that store, and the Async variants do the same work on an
 * AsyncTask and report back in onPostExecute.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ALL")
public class OfflineApi {

    /**
     * Raw bytes decoded from LocalKeyParser's Base64 text in the static block; they stay null if
     * initialization throws before the decode.
     */
    private static byte[] _keyHttp;
    private static byte[] _keyHttps;

    static {
        // Runs once, when the class is first used. An exception is only logged, so later calls go
        // on with whatever steps had finished; if a decode throws, for example, that key and any
        // later one are never passed to M3u8Parser.
        try {
            M3u8Proxy.getInstance().initOnlyHls(null, ArchType.automatic);
            // Global connect timeout of 10000 ms, set before any playlist request made by addTask.
            PlayProxyConfig.connectTimeoutMs = 10000;
            LocalKeyParser parser = new LocalKeyParser();
            String encryptedKeyHttp = parser.getKeyHttp();
            String encryptedKeyHttps = parser.getKeyHttps();
            _keyHttp = Base64.decode(encryptedKeyHttp, Base64.DEFAULT);
            _keyHttps = Base64.decode(encryptedKeyHttps, Base64.DEFAULT);
            // The keys must be in M3u8Parser before addTask parses encrypted playlists; the
            // http-labelled key becomes the local key and the https-labelled one the remote key.
            M3u8Parser.setLocalKey(_keyHttp);
            M3u8Parser.setRemoteKey(_keyHttps);
        } catch (Exception ex) {
            LogUtils.error("m3u8", "init failed: " + ex.toString());
        }
    }

    public OfflineApi() {
    }

    /**
     * Builds, validates and saves one task synchronously; addTaskAsync wraps it in an AsyncTask.
     * Exceptions from the three parser calls are caught, and the task is returned with a
     * ProxyError instead: -8001 for request, parse or bitrate failures, -8002 for an existing task
     * id, -8003 for an empty segment list, and -8004 when the server answers with code 508. Only a
     * task without an error is written to disk and added to the store.
     */
    public static OfflineTask addTask(
            final Context context,
            String m3u8IndexUrl,
            final int bitrateIndex,
            final String userId,
            int programId,
            int seriesId,
            int itemId,
            String serialNo,
            int sourceType,
            final String saveDir
    ) {
        LogUtils.debug("m3u8", String.format(Locale.US, "received addTask m3u8Url:%s, bitrateIndex:%d", m3u8IndexUrl, bitrateIndex));
        // Loads the task store before hasTask below checks for duplicates.
        resume(context);

        int index = m3u8IndexUrl.indexOf("?");
        if (index > -1) {
            m3u8IndexUrl = m3u8IndexUrl.substring(0, index);
        }
        String m3u8MasterUrl = m3u8IndexUrl + "?pt=2&dt=3&ra=1";
        if (m3u8MasterUrl.toLowerCase().startsWith("https://")) {
            m3u8MasterUrl += "&https=1";
        }
        LogUtils.debug("m3u8", String.format(Locale.US, "download m3u8Url:%s", m3u8MasterUrl));
        // Context string passed to both parser calls; programId 7, seriesId 0, itemId 3,
        // sourceType 1, serialNo S and userId u give android_7_0_3_1_S_|u.
        String info = "android_" + programId + "_" + seriesId + "_" + itemId + "_" + sourceType + "_" + serialNo + "_|" + userId;
        // The playlists stay empty unless their parser calls return, so the check below sends any
        // failed step to the error branch.
        String autoOnlinePlaylist = "";
        String autoOfflinePlaylist = "";

        OfflineTask offlineTask = new OfflineTask();
        try {
            // Reassigns m3u8IndexUrl to the chosen variant URL. If this call throws, the variable
            // keeps the stripped master URL, which is not empty, and the empty playlists still
            // route the task to the error branch.
            m3u8IndexUrl = M3u8Parser.getStreamVariant(m3u8MasterUrl, bitrateIndex).first;
            autoOnlinePlaylist = M3u8Parser.parseEncryptedPlaylist(m3u8IndexUrl, info).first;
            autoOfflinePlaylist = M3u8Parser.toOfflinePlaylist(autoOnlinePlaylist, info);
        } catch (CodeException ex_0) {
            // Only code 508 gets its own error; other codes and exceptions leave the error unset,
            // so the later else branch assigns -8001.
            if (ex_0.getCode() == 508)
                offlineTask.setProxyError(ProxyError.Create(-8004));

            LogUtils.debug("m3u8", "request m3u8 failed, http status code: " + String.valueOf(ex_0.getCode()));
        } catch (Exception ex_1) {
            LogUtils.debug("m3u8", "request m3u8 or parse m3u8 failed: " + ex_1.toString());
        }

        if (!CommonUtils.isNullOrEmpty(m3u8IndexUrl)
                && !CommonUtils.isNullOrEmpty(autoOnlinePlaylist)
                && !CommonUtils.isNullOrEmpty(autoOfflinePlaylist)) {
            // Bitrate and resource id both come from the variant URL: its bitrate query parameter,
            // and its file name without extension passed through CommonUtils.formatGuid.
            String bitrateString = CommonUtils.getUrlParam(m3u8IndexUrl, "bitrate");
            String action = CommonUtils.getFileNameWithoutExtension(m3u8IndexUrl);

            int bitrate;
            try {
                bitrate = Integer.parseInt(bitrateString);
            } catch (NumberFormatException ex_2) {
                LogUtils.debug("m3u8", "parse bitrate failed: " + ex_2.toString());
                // Returns at once without saving anything, so a variant whose bitrate parameter is
                // missing or not numeric never reaches the store.
                offlineTask.setProxyError(ProxyError.Create(-8001));
                return offlineTask;
            }
            String resourceId = CommonUtils.formatGuid(action);

            List<String> actionList = M3u8Parser.getTsSegments(autoOnlinePlaylist);
            // The id pairs resource and bitrate, so one resource can be stored once per bitrate;
            // resource id R at bitrate 800 gives R|800.
            offlineTask.setTaskId(String.format(Locale.US, "%s|%d", resourceId, bitrate));
            offlineTask.setM3u8MasterUrl(m3u8MasterUrl);
            offlineTask.setM3u8IndexUrl(m3u8IndexUrl);
            offlineTask.setResourceId(resourceId);
            offlineTask.setBitrateIndex(bitrateIndex);
            offlineTask.setBitrate(bitrate);
            offlineTask.setCreatedDate(new Date());
            offlineTask.setFinishedDate(null);
            // Progress is measured against this count of entries returned by getTsSegments.
            offlineTask.setTsTotalNum(actionList.size());
            offlineTask.setTsDownloadedNum(0);
            offlineTask.setStatus(OfflineTaskStatus.ready);
            offlineTask.setSaveDir(saveDir);
            // This branch is reached only after all three parser calls returned, so no error has
            // been set yet.
            offlineTask.setProxyError(null);
            offlineTask.setTsTasks(null);

            if (offlineTask.getProxyError() == null) {
                // An empty segment list takes precedence over a duplicate id, and the store is
                // queried only when segments exist.
                if (offlineTask.getTsTotalNum() == 0)
                    offlineTask.setProxyError(ProxyError.Create(-8003));
                else if (OfflineTaskStore.hasTask(context, offlineTask.getTaskId())) {
                    offlineTask.setProxyError(ProxyError.Create(-8002));
                }
            }
        } else if (offlineTask.getProxyError() == null) {
            offlineTask.setProxyError(ProxyError.Create(-8001));
        }

        if (offlineTask.getProxyError() == null) {
            // Both playlists are written under the task directory, as files named online and
            // offline, before the task is registered.
            String offlinePath = OfflineTaskStore.getTaskDir(offlineTask);
            OfflineTaskStore.saveEncryptedString(autoOnlinePlaylist, offlinePath + "/online");
            OfflineTaskStore.saveEncryptedString(autoOfflinePlaylist, offlinePath + "/offline");
            OfflineTaskStore.addTask(context, offlineTask);
        }

        return offlineTask;
    }

    /**
     * Runs addTask in doInBackground and hands its result to completion in onPostExecute, which
     * AsyncTask runs on the main thread. The string passed to execute is ignored, and a null
     * completion drops the result even though the task may already be stored.
     */
    public static void addTaskAsync(
            final Context context,
            final String m3u8Url,
            final int bitrateIndex,
            final String userId,
            final int programId,
            final int seriesId,
            final int itemId,
            final String serialNo,
            final int sourceType,
            final String saveDir,
            final AddTaskCompletion completion) {
        new AsyncTask<String, Integer, OfflineTask>() {

            @Override
            public OfflineTask doInBackground(String... params) {
                return addTask(context, m3u8Url, bitrateIndex, userId, programId, seriesId, itemId, serialNo, sourceType, saveDir);
            }

            @Override
            public void onPostExecute(OfflineTask offlineTask) {
                if (completion != null)
                    completion.completionHandler(offlineTask);
            }
        }.execute("");
    }

    /**
     * Runs OfflineTaskStore.adjustFileExtensions on a separate daemon thread, while the AsyncTask
     * worker polls getProgress every 100 ms and publishes each value to handler.progress. An
     * exception from the adjustment goes to handler.error; otherwise handler.success runs. An
     * interrupted sleep is printed, and polling continues until the thread ends.
     */
    @Deprecated
    private static void adjustFileExtensionAsync(final Context context,
                                                 final AdjustFileExtensionHandler handler) {
        new AsyncTask<String, Double, Exception>() {
            // Set by the adjustment thread and returned once that thread is no longer alive.
            public Exception failure = null;

            @Override
            @SuppressWarnings("Duplicates")
            public Exception doInBackground(String... params) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OfflineTaskStore.adjustFileExtensions(context);
                        } catch (Exception ex) {
                            failure = ex;
                        }
                    }
                });

                thread.setDaemon(true);
                thread.setName("adjust file extension manager");
                thread.start();
                while (thread.isAlive()) {
                    publishProgress(OfflineTaskStore.getProgress(context));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException exp) {
                        exp.printStackTrace();
                    }
                }

                return failure;
            }

            @Override
            public void onPostExecute(Exception ex) {
                if (handler == null) return;

                if (ex == null) {
                    handler.success();
                } else {
                    handler.error(ex);
                }
            }

            @Override
            public void onProgressUpdate(Double... values) {
                if (handler == null) return;

                handler.progress(values[0]);
            }
        }.execute("");
    }

    /**
     * 获取进度
     */
    public static double getAdjustFileExtensionProgress(final Context context) {
        // Reads the store's progress directly and does not call resume, so it neither loads the
        // store nor starts the downloader.
        return OfflineTaskStore.getProgress(context);
    }

    /**
     * Like the other lookups, this calls resume first so the store is loaded before it is queried.
     */
    public static List<OfflineTask> getAllTasks(final Context context) {
        resume(context);
        return OfflineTaskStore.getAllTasks(context);
    }

    public static OfflineTask getTask(final Context context, String taskId) {
        resume(context);
        return OfflineTaskStore.findTask(context, taskId);
    }

    /**
     * Passes whatever findTask returns straight to the store, without checking it; removeTask and
     * resumeTask follow the same pattern.
     */
    public static void pauseTask(Context context, String taskId) {
        LogUtils.debug("m3u8", String.format(Locale.US, "received pauseTask:%s", taskId));
        resume(context);
        OfflineTask task = OfflineTaskStore.findTask(context, taskId);
        OfflineTaskStore.pauseTask(context, task);
    }

    public static void removeAllTasks(Context context) {
        LogUtils.debug("m3u8", "received removeAllTasks");
        resume(context);
        OfflineTaskStore.removeAllTasks(context);
    }

    /**
     * Does the same work as removeAllTasks on a background AsyncTask; completion, if not null, is
     * called on the main thread after removal returns.
     */
    public static void removeAllTasksAsync(
            final Context context,
            final RemoveTaskCompletion completion) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                OfflineApi.removeAllTasks(context);
                return null;
            }

            @Override
            public void onPostExecute(Void n) {
                if (completion != null)
                    completion.completionHandler();
            }
        }.execute();
    }

    public static void removeTask(Context context, String taskId) {
        LogUtils.debug("m3u8", String.format(Locale.US, "received removeTask:%s", taskId));
        resume(context);
        OfflineTask task = OfflineTaskStore.findTask(context, taskId);
        OfflineTaskStore.removeTask(context, task);
    }

    /**
     * Background form of removeTask; completion, if not null, runs on the main thread afterwards.
     */
    public static void removeTaskAsync(
            final Context context,
            final String taskId,
            final RemoveTaskCompletion completion) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                OfflineApi.removeTask(context, taskId);
                return null;
            }

            @Override
            public void onPostExecute(Void n) {
                if (completion != null)
                    completion.completionHandler();
            }
        }.execute();
    }

    public static void resume(Context context) {
        resume(context, null);
    }

    public static void resumeTask(Context context, String taskId) {
        LogUtils.debug("m3u8", String.format(Locale.US, "received resumeTask:%s", taskId));
        resume(context);
        OfflineTask task = OfflineTaskStore.findTask(context, taskId);
        OfflineTaskStore.resumeTask(context, task);
    }

    /**
     * A maxRate of zero or less means no limit and becomes Integer.MAX_VALUE, so 0 gives
     * 2147483647 and 500 stays 500. The values go straight to DownloadCore, and resume then loads
     * the store and starts the core.
     */
    public static void setSettings(Context context, boolean allowCellular, int maxRate) {
        int MAX_INT = Integer.MAX_VALUE;
        int maxSpeed = MAX_INT;
        if (maxRate > 0) {
            maxSpeed = maxRate;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("allowsCellularAccess", allowCellular);
        bundle.putInt("maxSpeed", maxSpeed);
        DownloadCore.getInstance().setSettings(allowCellular, maxSpeed);
        resume(context, bundle);
    }

    /**
     * Loads the task store first and then starts the shared DownloadCore with the given context.
     */
    private static void resume(
            final Context context,
            final Bundle bundle) {
        OfflineTaskStore.ensureLoaded(context);
        DownloadCore.getInstance().start(context);
    }

    /**
     * Receives the task from addTaskAsync whether or not it was added; a non-null getProxyError
     * marks a failed add.
     */
    public interface AddTaskCompletion {
        void completionHandler(OfflineTask offlineTask);
    }

    /**
     * Callbacks for adjustFileExtensionAsync: progress during the run, then a single success or
     * error at the end.
     */
    @Deprecated
    public interface AdjustFileExtensionHandler {
        void error(Exception ex);

        void progress(double progress);

        void success();
    }

    public interface RemoveTaskCompletion {
        void completionHandler();
    }
}
