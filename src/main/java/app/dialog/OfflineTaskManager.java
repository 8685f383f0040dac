/*
 * Tracks offline video downloads by pairing app-side DownloadRecord entries with tasks run by the
 * playProxy OfflineTaskManager. addUrlInfo builds or refreshes a record keyed by content id with
 * its play URL and expiry, and addTaskAsync later hands that URL to the proxy. onTaskAdded then
 * links the proxy task id to the guid, persists the records as a JSON array under dataDir, reports
 * the start and answers the most recent callback. A SafeHandler message 0 polls once a second to
 * track the running task and its speed. getAllTask reconciles the proxy's task list with both
 * maps, and saving and polling both go through it.
 */
package app.dialog;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import androidx.annotation.NonNull;

import app.report.DownloadRecord;
import app.report.ReportSubmitter;
import config.ConfigReader;
import handler.SafeHandler;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaldelio.playProxy.OfflineTask;
import com.jaldelio.playProxy.OfflineTaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single shared instance, created lazily by getManager; state lives only in memory until saveTasks
 * writes it.
 */
public class OfflineTaskManager {
    private static final String TAG = "itvapp.OfflineTaskManager";
    private static OfflineTaskManager INSTANCE;
    /**
     * Replaced on every getManager call, so proxy calls and reports use the most recently supplied
     * context.
     */
    private Context context;
    private SafeHandler handler;
    /**
     * Records keyed by content id (item.getId()), filled by loadTasks and addUrlInfo.
     */
    public Map<String, DownloadRecord> tasksByGuid = new HashMap<>();
    /**
     * Proxy task id to guid; getAllTask removes from the proxy any task whose id has no entry
     * here.
     */
    public Map<String, String> guidByTaskId = new HashMap<>();
    /**
     * Holds the callback of the latest addTaskAsync call; onTaskAdded answers whichever one is
     * stored when the proxy replies.
     */
    private OfflineTaskCallback callback;
    /**
     * Set by pauseActiveTasks and cleared by resumeActiveTasks; null means there is nothing to
     * resume.
     */
    private List<String> pausedTaskIds;
    /**
     * Record last found running by refreshActiveTask, or null between downloads.
     */
    private DownloadRecord activeTask;
    private final String dataDir;

    private OfflineTaskManager(Context context) {
        // The wifi-only preference is negated before it is passed, so an unset preference gives
        // true.
        com.jaldelio.playProxy.OfflineTaskManager.setSettings(context, !AppPreferences.getInstance(context).getBooleanSP("wifi_only_key", false), 1024*1024);
        dataDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/itv/" + "OfflineData";
        // Loading happens before the handler exists, so both maps are filled before the first
        // poll.
        loadTasks();
        handler = new SafeHandler(msg -> refreshActiveTask(msg));
        // First poll runs one second after construction.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Double-checked creation; later calls only swap the context, so settings from the first
     * context are applied once.
     */
    public static OfflineTaskManager getManager(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (OfflineTaskManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OfflineTaskManager(context);
                }
            }
        }
        INSTANCE.setContext(context);
        return INSTANCE;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Needs a prior addUrlInfo for the same item, otherwise it fails with code 653,0 without
     * contacting the proxy. A playTimeOut of 0 skips the expiry check; any nonzero value earlier
     * than now fails with 655,2,2057. Records whose bitrate index is not -1 are reported through
     * exists, and only -1 sends the stored play URL to the proxy.
     */
    public void addTaskAsync(@NonNull VedioBaseInfo item, int bitrateIndex, OfflineTaskCallback taskCallback) {
        String guid = item.getId();
        //从上次记录中获得任务数据
        DownloadRecord taskData = tasksByGuid.get(guid);
        Logger.i(TAG, "add Task Async " + guid + " ,bitrateIndex=" + bitrateIndex + " ,taskData==" + taskData);
        // Stored before any check, so a second call made before the proxy replies redirects the
        // first call's outcome to the new callback.
        callback = taskCallback;
        if (taskData != null) {
            //检查数据版权期
            if (taskData.getPlayTimeOut() != 0) {
                // 判断版权期是否已经失效
                if (taskData.getPlayTimeOut() < System.currentTimeMillis()) {
                    ItvException e= ItvException.createException(655, 2, 2057);
                    e.setPk(PlayUrl.PlayKindType.DOWNLOAD.value);
                    callback.fail(e);
                    return;
                }
            }
            if (taskData.getBitrateIndex() != -1) {
                callback.exists(taskData);
            } else {
                String playUrl = taskData.getPlayUrl();
                com.jaldelio.playProxy.OfflineTaskManager.addTaskAsync(context, playUrl, bitrateIndex, dataDir, task -> onTaskAdded(guid, taskData, task));
            }
        } else {
            callback.fail(new ItvException(653, 0));
        }
    }

    /* 任务添加成功 */
    private void onTaskAdded(String guid, DownloadRecord taskData, OfflineTask task) {
        if (task.getProxyError() == null) {
            DownloadRecord localTaskData = tasksByGuid.get(guid);
            if (localTaskData != null) {
                localTaskData.setTask(task);
                // 创建时间(点播)
                localTaskData.setCreateTime(System.currentTimeMillis());
            }
            // Must come before saveTasks: saveTasks goes through getAllTask, which would remove
            // this new proxy task if its id were not mapped yet.
            guidByTaskId.put(task.getTaskId(), guid);
            saveTasks();
            // Restarts polling only when no message 0 is pending, so two one-second loops never
            // run side by side.
            if (!handler.hasMessages(0))
                handler.sendEmptyMessageDelayed(0, 1000);
            if (callback != null)
                callback.success(localTaskData);
            ReportSubmitter.report(context, localTaskData, PlayQualityReport.ActionType.downloadStart);
            Logger.d(TAG, String.format("add taskId:%s", task.getTaskId()));
        } else {
            // 此时任务已经存在
            if (task.getProxyError().getErrorCode() == -8002) {
                callback.exists(taskData);
            } else {
                callback.fail(ItvException.createException(653, 1, task.getProxyError().getErrorCode()));
                Logger.d("itvapp.OfflineTaskManager", String.format(Locale.ENGLISH,"add taskId:%s, errCode:%d", task.getTaskId(), task.getProxyError().getErrorCode()));
            }
        }
    }

    /**
     * Prefers the id of the attached proxy task and falls back to the stored taskID; with neither,
     * the proxy is not touched but the record is still dropped and reported.
     */
    public void deleteOfflineTask(DownloadRecord task) {
        String taskId = task.getTask() != null ? task.getTask().getTaskId() : task.getTaskID();
        if (!StringUtils.isEmpty(taskId))
            com.jaldelio.playProxy.OfflineTaskManager.removeTask(context, taskId);
        tasksByGuid.remove(task.getGuid());
        ReportSubmitter.report(context, task, PlayQualityReport.ActionType.downloadDelete);
        // saveTasks writes only records that still have proxy tasks, so the removed entry leaves
        // the file too.
        saveTasks();
    }

    public void deleteAllOfflineTask() {
    }

    /**
     * Unknown ids are ignored.
     */
    public void deleteOfflineTask(String playId){
        DownloadRecord task = tasksByGuid.get(playId);
        if (task != null)
            deleteOfflineTask(task);
    }

    /**
     * Uses only the stored taskID; when it is empty nothing is paused and no report is sent.
     */
    public void pauseOfflineTask(@NonNull DownloadRecord task) {
        String taskID = task.getTaskID();
        if (!StringUtils.isEmpty(taskID)) {
            com.jaldelio.playProxy.OfflineTaskManager.pauseTask(context, taskID);
            ReportSubmitter.report(context, task, PlayQualityReport.ActionType.downloadPause);
        }
    }

    /**
     * Pauses every proxy task and remembers the ready and running ones, putting running ids first
     * so they resume first. Example: ready A, running B, ready C gives [B, A, C]. Tasks in other
     * states are paused but not recorded, and a previous list is overwritten.
     */
    public void pauseActiveTasks(Context context) {
        List<OfflineTask> taskDataList = com.jaldelio.playProxy.OfflineTaskManager.getAllTasks(context);
        pausedTaskIds = new ArrayList<>(taskDataList.size());
        for (OfflineTask task : taskDataList) {
            if (task.getStatus() == OfflineTaskStatus.ready) {
                pausedTaskIds.add(task.getTaskId());
            } else if (task.getStatus() == OfflineTaskStatus.running) {
                pausedTaskIds.add(0, task.getTaskId());
            }
            com.jaldelio.playProxy.OfflineTaskManager.pauseTask(context, task.getTaskId());
        }
    }

    /**
     * Resumes in the stored order, then clears the list so a second call does nothing.
     */
    public void resumeActiveTasks(Context context) {
        if (pausedTaskIds != null && pausedTaskIds.size() > 0) {
            for (String taskId : pausedTaskIds) {
                com.jaldelio.playProxy.OfflineTaskManager.resumeTask(context, taskId);
            }
        }
        pausedTaskIds = null;
    }

    public void resumeOfflineTask(@NonNull DownloadRecord task) {
        String taskID = task.getTaskID();
        if (!StringUtils.isEmpty(taskID)) {
            com.jaldelio.playProxy.OfflineTaskManager.resumeTask(context, taskID);
            ReportSubmitter.report(context, task, PlayQualityReport.ActionType.downloadResume);
        }
        // Restarts polling, which refreshActiveTask stops once no task is running.
        if (!handler.hasMessages(0))
            handler.sendEmptyMessageDelayed(0, 1000);
    }

    public DownloadRecord getTaskData(String guid) {
        return tasksByGuid.get(guid);
    }

    public DownloadRecord getActiveTask() {
        return activeTask;
    }

    /**
     * Keeps activeTask while it is still running. Otherwise it reports a finish if the old task
     * finished, then rescans and keeps the last running record in getAllTask's order. It
     * reschedules itself only while a task is active, so polling ends until onTaskAdded or
     * resumeOfflineTask restarts it.
     */
    private boolean refreshActiveTask(Message msg) {
        if (activeTask == null || activeTask.getTask().getStatus() != OfflineTaskStatus.running) {
            // A finish is reported only for the task that was active; one that finishes while
            // another is tracked is not reported here.
            if (activeTask != null && activeTask.getTask().getStatus() == OfflineTaskStatus.finished) {
                ReportSubmitter.report(context, activeTask, PlayQualityReport.ActionType.downloadFinish);
            }
            activeTask = null;
            List<DownloadRecord> taskList = getAllTask();
            if (taskList != null && taskList.size() > 0) {
                for (DownloadRecord task : taskList) {
                    if (task.getTask().getStatus() == OfflineTaskStatus.running){
                        activeTask = task;
                    }
                }
            }
        }
        if (activeTask != null) {
            activeTask.updateSpeed();
            if (!handler.hasMessages(0))
                handler.sendEmptyMessageDelayed(0, 1000);
        }
        return false;
    }


    /**
     * The proxy's list decides which records are returned and in what order. Each matched record
     * gets the fresh OfflineTask attached. Unmatched proxy tasks are removed from the proxy as a
     * side effect of listing. Task ids and guids are also printed to standard output.
     */
    public List<DownloadRecord> getAllTask() {
        List<OfflineTask> taskDataList = com.jaldelio.playProxy.OfflineTaskManager.getAllTasks(context);
        List<DownloadRecord> localDatas = new ArrayList<>();
        for (OfflineTask task : taskDataList) {
            System.out.print(task.getTaskId());
            String guid = guidByTaskId.get(task.getTaskId());
            if (StringUtils.isEmpty(guid)) {
                com.jaldelio.playProxy.OfflineTaskManager.removeTask(context, task.getTaskId());
                continue;
            }
            DownloadRecord taskData = tasksByGuid.get(guid);
            taskData.setTask(task);
            localDatas.add(taskData);
            System.out.print("(" + taskData.getGuid() + ")");
        }
        System.out.println();
        return localDatas;
    }

    //根据guid获取点播任务离线播放地址
    public String getOfflinePlayUrl(String guid){
        return "taskid://" + guid;
    }

    public void addUrlInfo(@NonNull String owner, @NonNull VedioDetailInfo item, @NonNull PlayUrl.UrlInfo urlInfo) {
        Logger.i(TAG, "add url info " + item.getName() + "(" + item.getType() + ") urlInfo:" + urlInfo.toString());
        // 判断当前item是否是点播
        if (item.getType() == VedioType.VOD || item.getType() == VedioType.LINK_VOD || item.getType() == VedioType.LINK_VOD_CHILD) {
            DownloadRecord taskData = tasksByGuid.get(item.getId());
            if (taskData == null) {
                taskData = new DownloadRecord();
            }
            taskData.setOwner(owner);
            taskData.setGuid(item.getId());
            taskData.setName(item.getName());
            taskData.setDesc(item.getDesc());
            if (StringUtils.isEmpty(item.getImageUrl())) {
                try {
                    //如果连接点播无海报，使用专辑的海报
                    taskData.setImgUrl(item.getParent().getImageUrl());
                } catch (Exception e) { }
            } else {
                taskData.setImgUrl(item.getImageUrl());
            }
            //多码流下载播放地址[默认主域名]
            if (!StringUtils.isEmpty(urlInfo.getMainDomain()) && !StringUtils.isEmpty(urlInfo.getUrl())) {
                taskData.setPlayUrl(urlInfo.getMainDomain() + urlInfo.getUrl());
                if (urlInfo.getCopyrightEnd() > 0 && urlInfo.getPlayTimeOut() > 0) {
                    taskData.setPlayTimeOut(Math.min(urlInfo.getCopyrightEnd(), urlInfo.getPlayTimeOut()));
                } else {
                    taskData.setPlayTimeOut(Math.max(urlInfo.getCopyrightEnd(), urlInfo.getPlayTimeOut()));
                }
                tasksByGuid.put(item.getId(), taskData);
                Logger.i(TAG, "add url info success " + tasksByGuid.size());
            }
        }
    }

    private void loadTasks() {
        // The file is a JSON array written by saveTasks; an empty or missing string leaves both
        // maps empty.
        String data = ConfigReader.loadString(dataDir + "/" + "taskData");
        if (!StringUtils.isEmpty(data)) {
            JSONArray array = JSON.parseArray(data);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                DownloadRecord taskData = new DownloadRecord();
                taskData.setOwner(obj.getString("owner"));
                taskData.setGuid(obj.getString("guid"));
                taskData.setTaskID(obj.getString("taskID"));
                taskData.setName(obj.getString("name"));
                taskData.setDesc(obj.getString("desc"));
                taskData.setPlayUrl(obj.getString("playUrl"));
                taskData.setImgUrl(obj.getString("imageUrl"));
                taskData.setPlayTimeOut(obj.getLongValue("playTimeOut"));
                // Key names, including their capitals, must match those written by saveTasks.
                taskData.setEcoSize(obj.getLongValue("EcoSize"));
                taskData.setSdSize(obj.getLongValue("SdSize"));
                taskData.setHdSize(obj.getLongValue("HdSize"));
                taskData.setCreateTime(obj.getLongValue("CreateTime"));
                taskData.setMobileTraffic(obj.getLongValue("MobileTraffic"));
                taskData.setOtherTraffic(obj.getLongValue("OtherTraffic"));
                tasksByGuid.put(obj.getString("guid"), taskData);
                // Rebuilds the id-to-guid link so getAllTask keeps the restored proxy tasks
                // instead of removing them.
                guidByTaskId.put(obj.getString("taskID"), obj.getString("guid"));
            }
        }
    }

    /**
     * Writes only records returned by getAllTask, so records from addUrlInfo that were never
     * queued are not persisted.
     */
    private void saveTasks() {
        JSONArray array = new JSONArray();
        for (DownloadRecord task : getAllTask()) {
            JSONObject obj = new JSONObject();
            obj.put("owner", task.getOwner());
            obj.put("guid", task.getGuid());
            obj.put("taskID", task.getTaskID());
            obj.put("name", task.getName());
            obj.put("desc", task.getDesc());
            obj.put("playUrl", task.getPlayUrl());
            obj.put("imageUrl", task.getImgUrl());
            obj.put("playTimeOut", task.getPlayTimeOut());
            obj.put("EcoSize", task.getEcoSize());
            obj.put("SdSize", task.getSdSize());
            obj.put("HdSize", task.getHdSize());
            obj.put("CreateTime", task.getCreateTime());
            obj.put("MobileTraffic", task.getMobileTraffic());
            obj.put("OtherTraffic", task.getOtherTraffic());
            array.add(obj);
        }
        // The whole file is rewritten on each save from the current proxy-backed list.
        ConfigReader.saveString(array.toString(), dataDir + "/" + "taskData");
    }

    /**
     * success follows a proxy add, exists covers known or already-queued items, and fail carries
     * an ItvException.
     */
    public interface OfflineTaskCallback {
        void success(DownloadRecord task);

        void exists(DownloadRecord task);

        void fail(ItvException error);
    }

    /**
     * Expects a JSON array whose entries 0, 1 and 2 hold the eco, sd and hd sizes as "totalSize"
     * strings. Any parse error, or a shorter array, is swallowed, and sizes set before the failure
     * stay set. For example, two entries set eco and sd but not hd. The sizes are not saved here.
     */
    public void setBitrateSize(String playId, String bitrateSize) {
        if (!StringUtils.isEmpty(playId) && !StringUtils.isEmpty(bitrateSize)) {
            DownloadRecord taskData = tasksByGuid.get(playId);
            if (taskData != null) {
                try {
                    JSONArray array = JSON.parseArray(bitrateSize);
                    JSONObject obj;

                    obj = array.getJSONObject(0);
                    if (obj != null) {
                        taskData.setEcoSize(Long.parseLong(obj.getString("totalSize")));
                    }
                    obj = array.getJSONObject(1);
                    if (obj != null) {
                        taskData.setSdSize(Long.parseLong(obj.getString("totalSize")));
                    }
                    obj = array.getJSONObject(2);
                    if (obj != null) {
                        taskData.setHdSize(Long.parseLong(obj.getString("totalSize")));
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
