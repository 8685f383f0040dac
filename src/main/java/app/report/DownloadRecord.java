/*
 * Holds one offline download's state for reporting. Callers set the descriptive fields, and a
 * linked OfflineTask supplies the task id, bitrate index and speed samples. Running speed and
 * traffic counters are kept here for ReportSubmitter to read when it builds a report. updateSpeed
 * reads from the task, so setTask must come first; updateTraffic only splits a byte total that the
 * caller computes.
 */
package app.report;

import androidx.annotation.NonNull;

import com.jaldelio.playProxy.OfflineTask;

public class DownloadRecord {
    private String name;

    private String owner;
    private String desc;

    private long createTime;
    private String playUrl;
    private String guid;

    private long playTimeOut = 0;
    private long ecoSize = 0;
    private long sdSize = 0;
    private long hdSize = 0;

    private String imgUrl;


    private String taskId;


    /**
     * Zero means no positive speed sample has been seen yet; updateSpeed relies on this to seed
     * both values from the first sample.
     */
    private long maxSpeed = 0;
    private long minSpeed = 0;

    /**
     * Zero means no start time; the report adds a play duration only when this is positive.
     */
    private long startTimeStamp = 0;
    /**
     * Stored already divided by 1000 by setPosition.
     */
    private long position = 0;

    //在移动下的网络流量
    private long mobileTraffic = 0;
    //在其它网络下的网络流量
    private long otherTraffic = 0;

    private OfflineTask task;

    /**
     * Returns -1 when no task is linked; the field is copied to a local first so the null check
     * and the call see the same reference.
     */
    public int getBitrateIndex() {
        OfflineTask task = this.task;
        if (task != null) {
            return task.getBitrateIndex();
        }
        return -1;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDesc() {
        return desc;
    }

    public long getEcoSize() {
        return ecoSize;
    }

    public String getGuid() {
        return guid;
    }

    public long getHdSize() {
        return hdSize;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getMinSpeed() {
        return minSpeed;
    }

    public long getMobileTraffic() {
        return mobileTraffic;
    }

    public String getName() {
        return name;

    }

    public String getOfflinePlayUrl() {
        return "taskid://"+taskId;
    }

    public long getOtherTraffic() {
        return otherTraffic;
    }

    public String getOwner() {
        return owner;
    }

    public long getPlayTimeOut() {
        return playTimeOut;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public long getPosition() {
        return position;
    }

    public long getSdSize() {
        return sdSize;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public OfflineTask getTask() {
        return task;
    }

    public String getTaskID() {
        return taskId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEcoSize(long ecoSize) {
        this.ecoSize = ecoSize;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setHdSize(long hdSize) {
        this.hdSize = hdSize;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setMobileTraffic(long mobileTraffic) {
        this.mobileTraffic = mobileTraffic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOtherTraffic(long otherTraffic) {
        this.otherTraffic = otherTraffic;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPlayTimeOut(long playTimeOut) {
        this.playTimeOut = playTimeOut;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    /**
     * Keeps only whole thousands: 90500 is stored as 90, and 999 as 0.
     */
    public void setPosition(long position) {
        this.position = position / 1000;
    }

    public void setSdSize(long sdSize) {
        this.sdSize = sdSize;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }


    /**
     * Also copies the task's id into taskId, so a later setTaskID can override it; task must be
     * non-null or getTaskId throws NullPointerException.
     */
    public void setTask(OfflineTask task) {
        this.task = task;
        taskId = task.getTaskId();
    }

    public void setTaskID(String taskID) {
        this.taskId = taskID;
    }

    @NonNull
    @Override
    public String toString() {
        // Pipe-joined identity fields; any unset field appears as the text null.
        return guid + "|" + taskId + "|" + name + "|" + playUrl + "|" + imgUrl;
    }

    /**
     * Reads one speed sample from the linked task, which must be set, and ignores non-positive
     * samples. The first positive sample seeds both bounds, and after that each sample can widen
     * one bound: samples 50, 80, 30 leave max 80 and min 30.
     */
    public void updateSpeed() {
        long t = task.getDownloadSpeed();

        if (t > 0) {
            if (maxSpeed == 0) {
                maxSpeed = t;
            }
            if (minSpeed == 0) {
                minSpeed = t;
            }
            if (t > maxSpeed) {
                maxSpeed = t;
            } else if (t < minSpeed) {
                minSpeed = t;
            }
        }
    }

    /**
     * Treats other as the total bytes so far and gives the current network's bucket whatever the
     * other bucket doesn't already hold, so the two sum to the latest total. With code 1, total
     * 1000 and otherTraffic 300, mobileTraffic becomes 700; any other code updates otherTraffic
     * the same way.
     */
    public void updateTraffic(int networdCode, long other) {
        if (networdCode == 1) {
            mobileTraffic = other - otherTraffic;
        } else {
            otherTraffic = other - mobileTraffic;
        }
    }
}
