/*
 * Queues HLS streams for offline download and manages the resulting tasks. A static initializer
 * starts the HLS-only proxy once and gives M3u8Parser two Base64-decoded keys. Each public
 * operation first calls resume, which loads OfflineTaskStore and starts DownloadCore. addTask
 * fetches the chosen variant playlist, converts it to an offline playlist, and validates the task
 * under LOCK. It then saves both playlists and registers the task with the store. The Async
 * variants run the same work on an AsyncTask and hand the result to an optional listener.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NetUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OfflineTaskManager
{
    /**
     * Guards the duplicate check together with the save and register step, so two concurrent
     * addTask calls with the same taskId cannot both pass hasTask.
     */
    private static final Object LOCK = new Object();
    private static byte[] httpKey;
    private static byte[] httpsKey;

    /**
     * Runs once when the class loads. A failure is only logged, so any key not yet assigned stays
     * null and later calls still proceed.
     */
    static
    {
        try
        {
            M3u8Proxy.getInstance().initOnlyHls(null, ArchType.automatic);

            LocalKeyParser keyParser = new LocalKeyParser();
            // Flag 0 is Base64.DEFAULT.
            httpKey = Base64.decode(keyParser.getKeyHttp(), 0);
            httpsKey = Base64.decode(keyParser.getKeyHttps(), 0);
            M3u8Parser.setLocalKey(httpKey);
            M3u8Parser.setRemoteKey(httpsKey);

            LogUtils.debug("m3u8", "init offline ok");
        }
        catch (Exception e)
        {
            LogUtils.error("m3u8", "init offline failed: " + e.toString());
        }
    }

    public interface AddTaskListener
    {
        void completionHandler(OfflineTask offlineTask);
    }

    public interface CompletionListener
    {
        void completionHandler();
    }

    private static void startDownload(Context context, Bundle settings)
    {
        // The store is loaded before DownloadCore is started.
        OfflineTaskStore.ensureLoaded(context);

        DownloadCore.getInstance().start(context);
    }

    /**
     * Blocks on network I/O, so it must not run on the main thread. It always returns a task
     * object. On failure the task carries a ProxyError and nothing is saved or registered.
     */
    public static OfflineTask addTask(Context context, String m3u8Url, int bitrateIndex, String saveDir)
    {
        LogUtils.debug("m3u8", String.format(Locale.US, "received addTask m3u8Url:%s, bitrateIndex:%d, saveDir:%s", m3u8Url, bitrateIndex, saveDir));

        // Ensures the store is loaded before hasTask and addTask are called below.
        resume(context);

        OfflineTask offlineTask = new OfflineTask();
        String m3u8IndexUrl = "";
        String m3u8Str = "";
        String m3u8LocalStr = "";

        int trafficM3u8IndexSize = 0;
        int trafficM3u8Size = 0;

        try
        {
            //request m3u8IndexUrl
            Pair<String, Integer> indexPair = M3u8Parser.getStreamVariant(m3u8Url, bitrateIndex);
            m3u8IndexUrl = indexPair.first;
            // Counted traffic is the configured header size plus the returned byte count. For
            // example, a 500-byte header and a 1200-byte playlist give 1700.
            trafficM3u8IndexSize = PlayProxyConfig.httpHeaderBytes + indexPair.second;

            //request m3u8
            Pair<String, Integer> m3u8Pair = M3u8Parser.parseEncryptedPlaylist(m3u8IndexUrl, PlayProxyConfig.userToken);
            m3u8Str = m3u8Pair.first;

            trafficM3u8Size = PlayProxyConfig.httpHeaderBytes + m3u8Pair.second;

            //local m3u8
            m3u8LocalStr = M3u8Parser.toOfflinePlaylist(m3u8Str, PlayProxyConfig.userToken);
        }
        catch (CodeException e)
        {
            LogUtils.debug("m3u8", "request m3u8 failed, http status code: " + String.valueOf(e.getCode()));
        }
        catch (Exception e)
        {
            LogUtils.debug("m3u8", "request m3u8 or parse m3u8 failed: " + e.toString());
        }

        // The task is freshly created here, so it has no error yet, and any empty string yields
        // -8001.
        if (CommonUtils.isNullOrEmpty(m3u8IndexUrl) ||
                CommonUtils.isNullOrEmpty(m3u8Str) ||
                CommonUtils.isNullOrEmpty(m3u8LocalStr))
        {
            if (offlineTask.getProxyError() == null)
            {
                offlineTask.setProxyError(ProxyError.Create(-8001));
            }
        }
        else
        {
            //resource id
            int bitrate;
            try
            {
                // The bitrate comes from the index URL's "bitrate" query parameter. A value that
                // is not an integer returns early with -8001, before the lock, so no files are
                // written.
                bitrate = Integer.parseInt(CommonUtils.getUrlParam(m3u8IndexUrl, "bitrate"));
            }
            catch (NumberFormatException e)
            {
                LogUtils.debug("m3u8", "parse bitrate failed: " + e.toString());
                offlineTask.setProxyError(ProxyError.Create(-8001));
                return offlineTask;
            }
            String m3u8Name = CommonUtils.getFileNameWithoutExtension(m3u8IndexUrl);
            String resourceId = CommonUtils.formatGuid(m3u8Name);

            List<String> urlList = M3u8Parser.getTsSegments(m3u8Str);

            // For example, resourceId "abc" at bitrate 800 gives taskId "abc|800". The same
            // resource at another bitrate is therefore a separate task, and the duplicate check
            // keys on this id.
            offlineTask.setTaskId(String.format(Locale.US, "%s|%d", resourceId, bitrate));
            offlineTask.setM3u8MasterUrl(m3u8Url);
            offlineTask.setM3u8IndexUrl(m3u8IndexUrl);
            offlineTask.setResourceId(resourceId);
            offlineTask.setBitrateIndex(bitrateIndex);
            offlineTask.setBitrate(bitrate);
            offlineTask.setCreatedDate(new Date());
            offlineTask.setFinishedDate(null);

            offlineTask.setTsTotalNum(urlList.size());
            offlineTask.setTsDownloadedNum(0);
            // For example, 1700 for the index plus 3200 for the playlist records 4900 bytes.
            int trafficM3u8TotalSize = trafficM3u8IndexSize + trafficM3u8Size;
            offlineTask.setDownloadedM3u8Bytes(trafficM3u8TotalSize);
            // Mobile traffic is recorded only when the current connection is a mobile network.
            if (NetUtils.isNetworkTypeMobile(context))
            {
                offlineTask.setDownloadedM3u8BytesMobile(trafficM3u8TotalSize);
            }
            LogUtils.verbose("m3u8", String.format(Locale.US, "download traffic m3u8 size: %d, total:%d", trafficM3u8TotalSize, offlineTask.getDownloadedM3u8Bytes()));

            offlineTask.setStatus(OfflineTaskStatus.ready);
            offlineTask.setSaveDir(saveDir);

            offlineTask.setProxyError(null);
            offlineTask.setTsTasks(null);
        }

        // The do-while(false) lets each failed check break out, so only the first failing rule
        // sets the error.
        synchronized (LOCK)
        {
            do
            {
                if (offlineTask.getProxyError() != null)
                {
                    break;
                }

                // A playlist with no TS segments is rejected with -8003.
                if (offlineTask.getTsTotalNum() == 0)
                {
                    offlineTask.setProxyError(ProxyError.Create(-8003));
                    break;
                }

                // An existing task with the same id gives -8002, and the stored task is left
                // untouched.
                if (OfflineTaskStore.hasTask(context, offlineTask.getTaskId()))
                {
                    offlineTask.setProxyError(ProxyError.Create(-8002));
                    break;
                }
            }
            while (false);

            if (offlineTask.getProxyError() == null)
            {
                // Both the original and the converted playlist are written encrypted under the
                // task directory before the task is registered.
                String taskDir = OfflineTaskStore.getTaskDir(offlineTask);
                OfflineTaskStore.saveEncryptedString(m3u8Str, taskDir + "/online");
                OfflineTaskStore.saveEncryptedString(m3u8LocalStr, taskDir + "/offline");

                OfflineTaskStore.addTask(context, offlineTask);
            }
        }


        // Logs 0 as the error code when the task succeeded.
        LogUtils.debug("m3u8", String.format(Locale.US, "received addTask m3u8Url(finished):%s, bitrateIndex:%d, error:%d",
                m3u8Url, bitrateIndex, offlineTask.getProxyError() != null ? offlineTask.getProxyError().getErrorCode() : 0));

        return offlineTask;
    }

    public static void addTaskAsync(final Context context, final String m3u8Url, final int bitrateIndex,
                                    final String saveDir, final AddTaskListener listener)
    {

        // doInBackground runs addTask on a worker thread, and onPostExecute delivers the result on
        // the main thread. The "" argument is ignored.
        new AsyncTask<String, Integer, OfflineTask>()
        {

            @Override
            public OfflineTask doInBackground(String... params)
            {
                return addTask(context, m3u8Url, bitrateIndex, saveDir);
            }

            @Override
            public void onPostExecute(OfflineTask task)
            {
                if (listener != null)
                {
                    listener.completionHandler(task);
                }
            }
        }.execute("");
    }

    public static List<OfflineTask> getAllTasks(Context context)
    {
        // Resumes before reading so the store is loaded.
        resume(context);

        return OfflineTaskStore.getAllTasks(context);
    }

    public static OfflineTask getTask(Context context, String taskId)
    {
        resume(context);

        return OfflineTaskStore.findTask(context, taskId);
    }

    public static void pauseTask(Context context, String taskId)
    {
        LogUtils.debug("m3u8", String.format(Locale.US, "received pauseTask:%s", taskId));

        resume(context);

        // The looked-up task is passed as is. Its status change is handled by the store.
        OfflineTaskStore.pauseTask(context, OfflineTaskStore.findTask(context, taskId));
    }

    public static void removeAllTasks(Context context)
    {
        LogUtils.debug("m3u8", "received removeAllTasks");
        resume(context);

        OfflineTaskStore.removeAllTasks(context);
    }

    public static void removeAllTasksAsync(final Context context, final CompletionListener listener)
    {

        // Delegates to OfflineApi.removeAllTasks off the main thread, then notifies the listener
        // if one was given.
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            public Void doInBackground(Void... params)
            {
                OfflineApi.removeAllTasks(context);
                return null;
            }

            @Override
            public void onPostExecute(Void result)
            {
                if (listener != null)
                {
                    listener.completionHandler();
                }
            }
        }.execute();
    }

    public static void removeTask(Context context, String taskId)
    {
        LogUtils.debug("m3u8", String.format(Locale.US, "received removeTask:%s", taskId));

        resume(context);

        OfflineTaskStore.removeTask(context, OfflineTaskStore.findTask(context, taskId));
    }

    public static void removeTaskAsync(final Context context, final String taskId, final CompletionListener listener)
    {

        // Same pattern as removeAllTasksAsync, for a single task id.
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            public Void doInBackground(Void... params)
            {
                OfflineApi.removeTask(context, taskId);
                return null;
            }

            @Override
            public void onPostExecute(Void result)
            {
                if (listener != null)
                {
                    listener.completionHandler();
                }
            }
        }.execute();
    }

    /**
     * Every public entry point calls this first, so it runs repeatedly. It passes null settings.
     */
    public static void resume(Context context)
    {
        startDownload(context, null);
    }

    public static void resumeTask(Context context, String taskId)
    {
        LogUtils.debug("m3u8", String.format(Locale.US, "received resumeTask:%s", taskId));

        resume(context);

        OfflineTaskStore.resumeTask(context, OfflineTaskStore.findTask(context, taskId));
    }

    public static void setSettings(Context context, boolean allowsCellularAccess, int maxSpeed)
    {
        // A zero or negative maxSpeed becomes Integer.MAX_VALUE. For example, 0 becomes
        // 2147483647.
        if (maxSpeed <= 0)
        {
            maxSpeed = Integer.MAX_VALUE;
        }
        Bundle settings = new Bundle();
        settings.putBoolean("allowsCellularAccess", allowsCellularAccess);
        settings.putInt("maxSpeed", maxSpeed);

        // DownloadCore receives the settings directly, and then the download path is started.
        DownloadCore.getInstance().setSettings(allowsCellularAccess, maxSpeed);

        startDownload(context, settings);
    }
}
