/*
 * Serializable state for one offline download: the ids and URLs set by OfflineApi.addTask, segment
 * counts, byte counters split into total and mobile, dates, status and error. Download speed, the
 * segment list and the speed timestamp are transient, so they come back as 0 or null after
 * deserialization. Speed reads 0 once it has gone more than a second without an update, and
 * setStatus zeroes it for any status other than running.
 */
package com.jaldelio.playProxy;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@SuppressWarnings("ALL")
public class OfflineTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private int _bitrate;
    private String _resourceId;
    private int _bitrateIndex;
    private Date _createdDate;
    /**
     * Not serialized, so it reads 0 after a task is restored.
     */
    private transient int _downloadSpeed;
    private int _downloadedM3u8Bytes;
    private int _downloadedM3u8BytesMobile;
    private long _downloadedTsBytes;
    private long _downloadedTsBytesMobile;
    private Date _finishedDate;
    private String _m3u8IndexUrl;
    private String _m3u8MasterUrl;
    private ProxyError _proxyError;
    private String _taskId;
    private String _saveDir;
    private OfflineTaskStatus _status;
    /**
     * Not serialized; addTask sets it to null, so it holds values only in memory.
     */
    private transient List<String> _tsTasks;
    private int _tsDownloadedNum;
    /**
     * SystemClock.elapsedRealtime value from the last setDownloadSpeed; 0 means never set, and it
     * is 0 again after deserialization.
     */
    private transient long _lastSetDownloadSpeedTimestamp = 0;
    private int _tsTotalNum;

    public OfflineTask() {
    }

    public int getBitrate() {
        return _bitrate;
    }

    public void setBitrate(int value) {
        this._bitrate = value;
    }

    public int getBitrateIndex() {
        return _bitrateIndex;
    }

    public void setBitrateIndex(int value) {
        this._bitrateIndex = value;
    }

    public Date getCreatedDate() {
        return _createdDate;
    }

    public void setCreatedDate(Date value) {
        this._createdDate = value;
    }

    /**
     * Uses elapsedRealtime, so wall clock changes do not affect it. With the last update at 5000
     * ms and a read at 6200 ms, elapsed is 1200 and the result is 0. A timestamp of 0 skips the
     * check and returns the stored value.
     */
    public int getDownloadSpeed() {
        //如果超过1秒没有更新下载速度了，则说明暂停了，速度为0
        long elapsed = _lastSetDownloadSpeedTimestamp == 0 ? 0 : SystemClock.elapsedRealtime() - _lastSetDownloadSpeedTimestamp;
        if (_lastSetDownloadSpeedTimestamp != 0 && elapsed > 1000) return 0;

        return this._downloadSpeed;
    }

    public void setDownloadSpeed(int value) {
        // Every call, even with 0, restarts the one-second freshness window.
        this._lastSetDownloadSpeedTimestamp = SystemClock.elapsedRealtime();
        this._downloadSpeed = value;
    }

    public int getDownloadedM3u8Bytes() {
        return _downloadedM3u8Bytes;
    }

    public void setDownloadedM3u8Bytes(int value) {
        this._downloadedM3u8Bytes = value;
    }

    public int getDownloadedM3u8BytesMobile() {
        return _downloadedM3u8BytesMobile;
    }

    public void setDownloadedM3u8BytesMobile(int value) {
        this._downloadedM3u8BytesMobile = value;
    }

    /**
     * Wi-Fi bytes are total minus mobile, so the mobile count must stay within the total; 1000
     * total and 300 mobile give 700.
     */
    public int getDownloadedM3u8BytesWifi() {
        return _downloadedM3u8Bytes - _downloadedM3u8BytesMobile;
    }

    public long getDownloadedTsBytes() {
        return _downloadedTsBytes;
    }

    public void setDownloadedTsBytes(long value) {
        this._downloadedTsBytes = value;
    }

    public long getDownloadedTsBytesMobile() {
        return _downloadedTsBytesMobile;
    }

    public void setDownloadedTsBytesMobile(long value) {
        this._downloadedTsBytesMobile = value;
    }

    /**
     * Derived the same way as the playlist Wi-Fi count, using the long segment counters.
     */
    public long getDownloadedTsBytesWifi() {
        return _downloadedTsBytes - _downloadedTsBytesMobile;
    }

    public Date getFinishedDate() {
        return _finishedDate;
    }

    public void setFinishedDate(Date value) {
        this._finishedDate = value;
    }

    public String getM3u8IndexUrl() {
        return _m3u8IndexUrl;
    }

    public void setM3u8IndexUrl(String value) {
        this._m3u8IndexUrl = value;
    }

    public String getM3u8MasterUrl() {
        return _m3u8MasterUrl;
    }

    public void setM3u8MasterUrl(String value) {
        this._m3u8MasterUrl = value;
    }

    /**
     * Fraction of segments downloaded, from 0 to 1; 3 of 12 gives 0.25. The division runs in float
     * precision before widening to double, and a total below 1 returns 0 instead of dividing.
     */
    public double getProgress() {
        return getTsTotalNum() < 1 ? 0.0 : getTsDownloadedNum() * 1.0F / getTsTotalNum();
    }

    public ProxyError getProxyError() {
        return _proxyError;
    }

    public void setProxyError(ProxyError value) {
        this._proxyError = value;
    }

    public String getResourceId() {
        return _resourceId;
    }

    public void setResourceId(String value) {
        this._resourceId = value;
    }

    public String getSaveDir() {
        return _saveDir;
    }

    public void setSaveDir(String value) {
        this._saveDir = value;
    }

    public OfflineTaskStatus getStatus() {
        return _status;
    }

    public void setStatus(OfflineTaskStatus value) {
        // Leaving the running state zeroes the speed at once, rather than waiting for the
        // one-second timeout in getDownloadSpeed.
        if (value != OfflineTaskStatus.running) setDownloadSpeed(0);
        this._status = value;
    }

    public String getTaskId() {
        return _taskId;
    }

    public void setTaskId(String value) {
        this._taskId = value;
    }

    public int getTsDownloadedNum() {
        return _tsDownloadedNum;
    }

    public void setTsDownloadedNum(int value) {
        this._tsDownloadedNum = value;
    }

    public List<String> getTsTasks() {
        return _tsTasks;
    }

    public void setTsTasks(List<String> value) {
        this._tsTasks = value;
    }

    public int getTsTotalNum() {
        return _tsTotalNum;
    }

    public void setTsTotalNum(int value) {
        this._tsTotalNum = value;
    }
}
