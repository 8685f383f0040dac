/*
 * Holds one on-demand viewing-history record as a subclass of ViewHistoryInfo, keeping its own
 * fields behind the overridden bookmark, platform, video-info and view-time accessors. getType is
 * not stored: it is read from the attached VedioDetailInfo, so it stays null until setVideoInfo is
 * given a non-null value. The catalog, content and on-demand ids and names are plain strings with
 * no checks.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import cn.drarito.framework.vedio.enums.VedioType;

import java.io.Serializable;
import java.util.Date;

/**
 * 点播历史记录
 */
public class CodHistoryInfo extends ViewHistoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String catalogId = null;
    private String catalogName = null;
    /**
     * Starts at -1 so a record whose bookmark was never set can be told apart from a real position
     * of 0.
     */
    private int bookmark = -1;
    private String codName = null;
    private String contentId = null;
    private String codId = null;
    private String contentName = null;
    private String platform = null;

    // 播放的视频信息
    private VedioDetailInfo vedioInfo = null;
    /**
     * Stays null until setViewTime is called. The setter keeps the caller's Date object rather
     * than a copy.
     */
    private Date viewTime = null;

    @Override
    public int getBookmark() {
        return bookmark;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getCodId() {
        return codId;
    }

    public String getCodName() {
        return codName;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentName() {
        return contentName;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    /**
     * Delegates to the attached video info, so changing that object's type changes what this
     * record reports.
     */
    @Override
    public VedioType getType() {
        if (vedioInfo != null) {
            return vedioInfo.getType();
        }
        return null;
    }

    @Override
    public VedioDetailInfo getVideoInfo() {
        return vedioInfo;
    }

    @Override
    public Date getViewTime() {
        return viewTime;
    }

    @Override
    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public void setCodId(String codId) {
        this.codId = codId;
    }

    public void setCodName(String codName) {
        this.codName = codName;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    @Override
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public void setVideoInfo(VedioDetailInfo vedioInfo) {
        this.vedioInfo = vedioInfo;
    }

    @Override
    public void setViewTime(Date viewTime) {
        this.viewTime = viewTime;
    }

    /**
     * Returns the class's serialVersionUID constant, 1.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

}
