/*
 * Serializable record of one viewing, holding the watched detail item, when it was viewed, the
 * client platform, and a bookmark position plus an episode index, both -1 until set. getType reads
 * the type from the held VedioDetailInfo.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import cn.drarito.framework.vedio.enums.VedioType;

import java.io.Serializable;
import java.util.Date;

public class ViewHistoryInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private VedioDetailInfo videoInfo = null; // 视频信息
	private Date viewTime = null; // 观看时间
	/**
	 * 观看视频的客户端平台类型
	 */
	private String platform = null;
	private int bookmark = -1; // 书签(视频播放游标)
	private int bookmarkIndex = -1; // 书签索引(视频播放总集游标第几集)

	/**
	 * 返回书签(视频播放游标)
	 * 
	 * @return
	 */
	public int getBookmark() {
		return bookmark;
	}

	public int getBookmarkIndex() {
		return bookmarkIndex;
	}

	public String getPlatform() {
		return platform;
	}

	public VedioType getType() {
		// Returns null when no video is attached, so callers get a null type rather than an
		// exception.
		if (videoInfo != null) {
			return videoInfo.getType();
		}
		return null;
	}

	public VedioDetailInfo getVideoInfo() {
		return videoInfo;
	}

	public Date getViewTime() {
		return viewTime;
	}

	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public void setBookmarkIndex(int bookmarkIndex) {
		this.bookmarkIndex = bookmarkIndex;
	}

	public void setPlatform(String platform) {
		this.platform = platform;

	}

	public void setVideoInfo(VedioDetailInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public void setViewTime(Date viewTime) {
		this.viewTime = viewTime;
	}
}
