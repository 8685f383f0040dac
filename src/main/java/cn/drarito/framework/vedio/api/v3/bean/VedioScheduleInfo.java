/*
 * Schedule entry for a program that extends the base with a schedule type, start and end held both
 * as Date and as int timestamps, display and playback flags, subtitles, a watermark and an image
 * URI. equals adds a special case for entries without an id, which match on startTimestamp, before
 * falling back to the base comparison of type and id.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import cn.drarito.framework.vedio.enums.ScheduleType;

import java.util.Date;
import java.util.List;

public class VedioScheduleInfo extends VedioBaseInfo {

	private static final long serialVersionUID = 1L;
	public ScheduleType scheduleType = null;
	public Date startTime = null;
	/**
	 * Independent of startTime: the setters never sync the Date and the int, and -1 stays until
	 * setStartTimestamp is called.
	 */
	public int startTimestamp = -1; // unix格式的开始时间
	public Date endTime = null;
	/**
	 * Same rule as startTimestamp: -1 until set, and never derived from endTime.
	 */
	public int endTimestamp = -1;
	public boolean isDisp = false; // 显示点播 (true:显示 false:隐藏)
	public boolean isUse = false; // 是否使用回看
	public List<SubtitleInfo> subtitle = null;
	public String watermarkUrl = null;
	public int watermarkPos = 0;
	public boolean isPlayback = false; // 是否显示回看
	public boolean isOwnCreate = false; // 是否是自录节目
	/**
	 * 回看：是否是推荐的回看节目
	 */
	public boolean isRecommendPlayback = false;

	public String scheduleImageURI;

	@Override
	public boolean equals(Object o) {
		if (o instanceof VedioScheduleInfo) {
			VedioScheduleInfo other = (VedioScheduleInfo) o;
			// Only the other object's id is tested for null; with the same type it decides on
			// startTimestamp alone, e.g. two id-less entries both starting at 1000 are equal,
			// while different timestamps give false without reaching super.equals.
			if (other.type == type && other.id==null) {
				return other.startTimestamp==startTimestamp;
			}
		}
		return super.equals(o);
	}
	
	public Date getEndTime() {
		return endTime;
	}

	public int getEndTimestamp() {
		return endTimestamp;
	}

	public String getScheduleImageURI() {
		return scheduleImageURI;
	}

	public ScheduleType getScheduleType() {
		return scheduleType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public int getStartTimestamp() {
		return startTimestamp;
	}

	public List<SubtitleInfo> getSubtitle() {
		return subtitle;
	}

	public int getWatermarkPos() {
		return watermarkPos;
	}

	public String getWatermarkUrl() {
		return watermarkUrl;
	}

	public boolean isDisp() {
		return isDisp;
	}

	public boolean isOwnCreate() {
		return isOwnCreate;
	}

	public boolean isPlayback() {
		return isPlayback;
	}

	public boolean isRecommendPlayback() {
		return isRecommendPlayback;
	}

	public boolean isUse() {
		return isUse;
	}

	public void setDisp(boolean isDisp) {
		this.isDisp = isDisp;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setEndTimestamp(int endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public void setOwnCreate(boolean isOwnCreate) {
		this.isOwnCreate = isOwnCreate;
	}

	public void setPlayback(boolean isPlayback) {
		this.isPlayback = isPlayback;
	}

	public void setRecommendPlayback(boolean isRecommendPlayback) {
		this.isRecommendPlayback = isRecommendPlayback;
	}

	public void setScheduleImageURI(String scheduleImageURI) {
		this.scheduleImageURI = scheduleImageURI;
	}

	public void setScheduleType(ScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setStartTimestamp(int startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setSubtitle(List<SubtitleInfo> subtitle) {
		this.subtitle = subtitle;
	}

	public void setUse(boolean isUse) {
		this.isUse = isUse;
	}

	public void setWatermarkPos(int watermarkPos) {
		this.watermarkPos = watermarkPos;
	}

	public void setWatermarkUrl(String watermarkUrl) {
		this.watermarkUrl = watermarkUrl;
	}
}
