/*
 * A single instance owns one background thread; start creates it (again, if the previous one has
 * ended) and records an application context, while setSettings and cancelDownload only change
 * volatile fields and notify the lock so the thread's waits end early. Each pass of the loop picks
 * a task and downloads exactly one segment, so a pause, a removal or a new task takes effect
 * between segments. The outcome of each segment is checked against the task store after the bytes
 * arrive, under the lock, before any count is changed or saved.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.SystemClock;

import app.m3u8.FetchResult;

import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * The offline download engine. One background thread takes the next task from OfflineTaskStore
 * (the running one, else the first ready one) and downloads its TS segments in order into the
 * task directory, each under its file name without extension (the names
 * M3u8Parser.toLocalPlaylist plays from). Progress, speed and traffic (total and mobile) are kept
 * on the task and saved after every segment; a segment that still fails after its retries marks
 * the task failed (-8101). Nothing is downloaded over a cellular network unless allowed, and the
 * rate is held to maxSpeed bytes per second.
 */
public class DownloadCore {

    private static final DownloadCore INSTANCE = new DownloadCore();
    private static final String ALL_TASKS = "*";
    /**
     * Tries per segment, the first included, before the task is marked failed.
     */
    private static final int SEGMENT_ATTEMPTS = 3;

    /**
     * Monitor for the loop thread's waits, which start, setSettings and cancelDownload notify, and
     * for the final count-and-save step of each segment.
     */
    private final Object lock = new Object();
    private Context context;
    private Thread thread;
    private volatile boolean allowCellular = true;
    private volatile int maxSpeed = Integer.MAX_VALUE;
    /**
     * null when nothing is cancelled; cleared when each segment starts.
     */
    private volatile String cancelledTaskId;

    private DownloadCore() {
    }

    public static DownloadCore getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        synchronized (lock) {
            // A null context keeps the one already held, so start also serves to wake the thread.
            if (context != null) {
                Context app = context.getApplicationContext();
                this.context = app != null ? app : context;
            }
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runLoop();
                    }
                });
                thread.setDaemon(true);
                thread.setName("offline download core");
                thread.start();
                LogUtils.debug("m3u8", "download core started");
            }
            lock.notifyAll();
        }
    }

    public void setSettings(boolean allowCellular, int maxSpeed) {
        LogUtils.debug("m3u8", String.format(Locale.US, "download settings, allowCellular:%b, maxSpeed:%d", allowCellular, maxSpeed));
        this.allowCellular = allowCellular;
        // Zero or a negative value turns into no limit, e.g. setSettings(true, 0) lifts the cap.
        this.maxSpeed = maxSpeed > 0 ? maxSpeed : Integer.MAX_VALUE;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Stops the segment being downloaded for the given task, or for any task when taskId is null.
     */
    public void cancelDownload(String taskId) {
        cancelledTaskId = taskId == null ? ALL_TASKS : taskId;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private boolean isCancelled(String taskId) {
        String cancelled = cancelledTaskId;
        // Ids compare without case; when the cancel is for one id, a null taskId never matches.
        return cancelled != null && (cancelled.equals(ALL_TASKS) || cancelled.equalsIgnoreCase(taskId));
    }

    private void waitForWork(long ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private boolean networkAllowed() {
        if (!NetUtils.isNetworkAvailable(context)) {
            return false;
        }
        return allowCellular || !NetUtils.isNetworkTypeMobile(context);
    }

    private void runLoop() {
        while (true) {
            OfflineTask task = null;
            try {
                // With no context or no permitted network no task is taken, and the loop sleeps up
                // to 5 s.
                if (context != null && networkAllowed()) {
                    task = OfflineTaskStore.getNextDownloadTask(context);
                }
            } catch (Exception e) {
                LogUtils.warn("m3u8", "download core, next task failed: " + e.toString());
            }
            if (task == null) {
                waitForWork(5000);
                continue;
            }
            try {
                downloadNextSegment(task);
            } catch (Exception e) {
                LogUtils.warn("m3u8", "download core failed: " + e.toString());
                // A pause after an error keeps a lasting failure from spinning the loop.
                waitForWork(1000);
            }
        }
    }

    private void downloadNextSegment(OfflineTask task) throws Exception {
        String taskId = task.getTaskId();
        // A cancel left over from an earlier segment must not stop this one.
        cancelledTaskId = null;
        if (task.getStatus() == OfflineTaskStatus.ready) {
            task.setStatus(OfflineTaskStatus.running);
            OfflineTaskStore.saveTasks(context);
        }

        String tsName = OfflineTaskStore.getNextTsUrl(task);
        // A name starting with http, which also covers https, is used as is; any other is resolved
        // against the index playlist URL, so seg1.ts sits in the index's directory.
        String tsUrl = tsName.toLowerCase(Locale.US).startsWith("http")
                ? tsName : new URL(new URL(task.getM3u8IndexUrl()), tsName).toString();
        File file = new File(OfflineTaskStore.getTaskDir(task), CommonUtils.getFileNameWithoutExtension(tsName));

        long bytes = -1;
        Exception failure = null;
        // Stops at the first success; after three failures bytes is still -1.
        for (int attempt = 0; attempt < SEGMENT_ATTEMPTS && bytes < 0; attempt++) {
            try {
                bytes = download(tsUrl, file, task);
                if (bytes < 0) {
                    // cancelled: the task was paused or removed
                    discard(task, file);
                    return;
                }
            } catch (Exception e) {
                failure = e;
                // The partial file is removed before the next attempt or the final failure.
                file.delete();
                LogUtils.warn("m3u8", String.format(Locale.US, "download ts failed(%d): %s, url: %s", attempt + 1, e.toString(), tsUrl));
                // Waits also after the last attempt; a cancel during the wait ends the pass with
                // no count and no save.
                waitForWork(2000);
                if (isCancelled(taskId)) {
                    return;
                }
            }
        }

        // The network type is read once after the download, so the whole segment counts as mobile
        // or not by the network at that moment.
        boolean mobile = NetUtils.isNetworkTypeMobile(context);
        // Checked after the bytes are on disk: findTask must still return this very object, so a
        // task removed, or replaced by another object with the same id, gets nothing counted.
        synchronized (lock) {
            // paused or removed while the last bytes came in
            if (isCancelled(taskId) || task.getStatus() != OfflineTaskStatus.running
                    || OfflineTaskStore.findTask(context, taskId) != task) {
                discard(task, file);
                return;
            }
            if (bytes < 0) {
                LogUtils.error("m3u8", "download task failed: " + taskId + ", " + failure);
                // Only a segment that failed every attempt reaches here; the task takes error
                // -8101.
                task.setStatus(OfflineTaskStatus.failed);
                task.setProxyError(ProxyError.Create(-8101));
            } else {
                task.setTsDownloadedNum(task.getTsDownloadedNum() + 1);
                task.setDownloadedTsBytes(task.getDownloadedTsBytes() + bytes);
                if (mobile) {
                    // Mobile bytes are counted in the total and again in their own counter.
                    task.setDownloadedTsBytesMobile(task.getDownloadedTsBytesMobile() + bytes);
                }
                LogUtils.verbose("m3u8", String.format(Locale.US, "download traffic ts size: %d, task:%s, %d/%d",
                        bytes, taskId, task.getTsDownloadedNum(), task.getTsTotalNum()));
                // For example, with 120 segments the 120th one counted marks the task finished
                // with the current date.
                if (task.getTsDownloadedNum() >= task.getTsTotalNum()) {
                    task.setStatus(OfflineTaskStatus.finished);
                    task.setFinishedDate(new Date());
                    LogUtils.debug("m3u8", "download task finished: " + taskId);
                }
            }
            OfflineTaskStore.saveTasks(context);
        }
    }

    /**
     * Drops the segment not counted; a task removed meanwhile loses its files again, as its
     * directory was made anew for this segment.
     */
    private void discard(OfflineTask task, File file) {
        file.delete();
        if (OfflineTaskStore.findTask(context, task.getTaskId()) != task) {
            OfflineTaskStore.deleteTaskFiles(task);
        }
    }

    /**
     * Returns the bytes written, or -1 when the task was cancelled meanwhile.
     */
    private long download(String url, File file, OfflineTask task) throws Exception {
        // The stream and its declared length; a length of 0 or less skips the completeness check
        // below.
        FetchResult result = HttpRequester.getStream(url, PlayProxyConfig.readTimeoutMs, PlayProxyConfig.retryLimit);
        InputStream in = result.stream;
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
        long total = 0;
        long windowStart = SystemClock.elapsedRealtime();
        long windowBytes = 0;
        try {
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked after each read, so at most one read follows a cancel; the file is
                // closed in finally and the caller deletes it.
                if (isCancelled(task.getTaskId())) {
                    return -1;
                }
                out.write(buffer, 0, len);
                total += len;
                windowBytes += len;

                long elapsed = SystemClock.elapsedRealtime() - windowStart;
                // Throttle: maxSpeed 100000 reached after 400 ms sleeps 600 ms. With 16 KB reads a
                // window can pass the cap by up to one read, e.g. 114688 bytes, which is then the
                // speed reported.
                if (windowBytes >= maxSpeed && elapsed < 1000) {
                    Thread.sleep(1000 - elapsed);
                    elapsed = 1000;
                }
                if (elapsed >= 1000) {
                    task.setDownloadSpeed((int) (windowBytes * 1000 / elapsed));
                    windowStart = SystemClock.elapsedRealtime();
                    windowBytes = 0;
                }
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
            out.close();
        }
        // A body shorter than declared fails this attempt, so the segment is retried.
        if (result.length > 0 && total < result.length) {
            throw new IOException(String.format(Locale.US, "incomplete ts, %d of %d bytes", total, result.length));
        }
        long elapsed = SystemClock.elapsedRealtime() - windowStart;
        // The last partial window sets the speed too, e.g. 50000 bytes in 250 ms give 200000 bytes
        // per second.
        if (elapsed > 0 && windowBytes > 0) {
            task.setDownloadSpeed((int) (windowBytes * 1000 / Math.max(elapsed, 1)));
        }
        return total;
    }
}
