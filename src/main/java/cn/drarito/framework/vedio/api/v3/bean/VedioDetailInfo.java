/*
 * Detail record for a video that extends the base with descriptive metadata, episode data,
 * watermark, trailer, subtitle and authorization fields, all public and also exposed through
 * getters and setters. equals narrows the base rule to VedioDetailInfo instances with the same
 * type and id. Rating and index default to -1, the other numbers to 0, and the references to null
 * until set.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.util.List;

public class VedioDetailInfo extends VedioBaseInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Exposed through getCodID and setCodID, whose capitalization differs from the field name.
	 */
	public String codId = null;
	/**
	 * Episode items of this video; childCount is stored separately and is not computed from this
	 * list, so the two can differ.
	 */
	public List<VedioDetailInfo> child = null;
	/**
	 * -1 until a rating is set, which keeps an unset rating apart from a real 0.
	 */
	public int rating = -1;
	public String imageUrl = null;
	public String desc = null;
	public String releaseDate = null;
	public String actor = null;
	public String director = null;
	public String language = null;
	public String watermarkUrl = null;
	public int watermarkPos = 0;
	public String adUrl = null;
	public String switchUrl = null;
	public int titlesTime = 0;
	public int trailerTime = 0;
	public int childCount = 0;
	public int length = 0;
	/**
	 * Starts at -1, so an item whose position has not been assigned can be told apart from the
	 * first position 0.
	 */
	public int index = -1;

	public boolean isPassAuth = false; // 是否通过认证，用户是否有权播放
	public List<SubtitleInfo> subtitle = null;
	/**
	 * 是否有试看
	 */
	public boolean isHasTrailer = false;
	/**
	 * 试看时长
	 */
	public int trailerLength = 0;
	
	/**
	 * 是否免费
	 */
	public boolean isFree = false;

	/**
	 * Only another VedioDetailInfo can match here, whereas VedioBaseInfo.equals accepts any
	 * subclass with the same type and id.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof VedioDetailInfo) {
			VedioDetailInfo other = (VedioDetailInfo) o;
			if (other.type == type) {
				return other.id == null ? id == null : other.id.equals(id);
			}
		}
		return false;
	}

	public String getActor() {
		return actor;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public List<VedioDetailInfo> getChild() {
		return child;
	}

	/**
	 * 获取视频总集数目
	 * 
	 * @return
	 */
	public int getChildCount() {
		return childCount;
	}

	public String getCodID() {
		return codId;
	}

	public String getDesc() {
		return desc;
	}

	public String getDirector() {
		return director;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getIndex() {
		return index;
	}

	public String getLanguage() {
		return language;
	}

	public int getLength() {
		return length;
	}

	public int getRating() {
		return rating;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public List<SubtitleInfo> getSubtitle() {
		return subtitle;
	}

	public String getSwitchUrl() {
		return switchUrl;
	}

	public int getTitlesTime() {
		return titlesTime;
	}

	public int getTrailerLength() {
		return trailerLength;
	}

	public int getTrailerTime() {
		return trailerTime;
	}

	public int getWatermarkPos() {
		return watermarkPos;
	}

	public String getWatermarkUrl() {
		return watermarkUrl;
	}

	public boolean isFree() {
		return isFree;
	}

	public boolean isHasTrailer() {
		return isHasTrailer;
	}

	public boolean isPassAuth() {
		return isPassAuth;
	}

	
	public void setActor(String actor) {
		this.actor = actor;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public void setChild(List<VedioDetailInfo> child) {
		this.child = child;
	}

	/**
	 * 设置视频总集数目
	 * 
	 * @param count
	 */
	public void setChildCount(int count) {
		this.childCount = count;
	}

	public void setCodID(String codId) {
		this.codId = codId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public void setHasTrailer(boolean isHasTrailer) {
		this.isHasTrailer = isHasTrailer;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Stores the value exactly as given; no unit conversion or range check happens here.
	 */
	public void setLength(int time) {
		this.length = time;
	}

	public void setPassAuth(boolean isPassAuth) {
		this.isPassAuth = isPassAuth;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Keeps the date as raw text with no parsing or format check.
	 */
	public void setReleaseDate(String date) {
		releaseDate = date;
	}

	public void setSubtitle(List<SubtitleInfo> info) {
		this.subtitle = info;
	}

	public void setSwitchUrl(String switchUrl) {
		this.switchUrl = switchUrl;
	}

	public void setTitlesTime(int time) {
		this.titlesTime = time;
	}

	public void setTrailerLength(int trailerLength) {
		this.trailerLength = trailerLength;
	}

	public void setTrailerTime(int time) {
		this.trailerTime = time;
	}

	public void setWatermarkPos(int pos) {
		this.watermarkPos = pos;
	}

	public void setWatermarkUrl(String url) {
		this.watermarkUrl = url;
	}

}
