/*
 * Abstract serializable base for playable items, holding identity by type and id, display data,
 * DRM, encryption and watermark flags, and links to a parent detail item and a group. Equality
 * uses type and id. getGroup and setGroup work as a pair: with a parent set, a group that is not
 * channel-on-demand is also stored on the parent and later read back from it. isChannelOnDemand
 * builds on getGroup and falls back to the COD type when no group resolves.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.VedioType;

import java.io.Serializable;

public abstract class VedioBaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public VedioType type = null;
	public String id = null;
	public String name = null;
	/**
	 * Containing detail item; getGroup may delegate to it, and setGroup may also write the group
	 * onto it.
	 */
	public VedioDetailInfo parent = null;
	public GroupInfo group = null;

	public boolean isFingerprint = false; // 是否叠加全局指纹
	/**
	 * 视频的音量补偿值
	 */
	public int volumeOffset = 0;
	/**
	 * 视频的plays地址
	 */
	public String mutiPlayUrl = null;

	public boolean isEncryption = false;

	public boolean hlsPlayDrm = false;

	public boolean multPlayDrm = false;
	/**
	 * 号码
	 */
	public String number = null;
	/**
	 * 是否强制开启视频水印
	 */
	private boolean isForcedWatermark;

	public LiveChannelType liveChannelType;

	@Override
	public boolean equals(Object o) {
		if (o instanceof VedioBaseInfo) {
			VedioBaseInfo other = (VedioBaseInfo) o;
			if (other.type == type) {
				// type is compared by reference and id by value; a null id matches only a null id.
				return other.id == null ? id == null : other.id.equals(id);
			}
		}
		return false;
	}

	public GroupInfo getGroup() {
		// With a parent and a non-null group that is not channel-on-demand, the parent's getGroup
		// result wins, which can walk up a chain of parents; otherwise this object's own group,
		// possibly null, is returned.
		GroupInfo jsGroupInfo = group;
		if (parent != null && (jsGroupInfo != null && !jsGroupInfo.isChannelOnDemand)) {
			return parent.getGroup();
		}
		return group;
	}

	public String getId() {
		return id;
	}

	public LiveChannelType getLiveChannelType() {
		return liveChannelType;
	}

	public String getMutiPlayUrl() {
		return mutiPlayUrl;
	}

	public String getName() {
		return name;
	}

	/**
	 * 获取点播节目号码
	 * 
	 * @return
	 */
	public String getNumber() {
		return number;
	}

	public VedioDetailInfo getParent() {
		return parent;
	}

	public VedioType getType() {
		return type;
	}

	public int getVolumeOffset() {
		return volumeOffset;
	}

	@Override
	public int hashCode() {
		// The hash depends on id alone, without mixing in type.
		return id.hashCode();
	}

	public boolean isChannelOnDemand() {
		// With no resolved group, e.g. a COD-typed item, the answer is true; any other type
		// without a group gives false. Otherwise the resolved group, which may be the parent's,
		// decides.
		GroupInfo groupInfo = getGroup();
		if (groupInfo == null) {
			if (VedioType.COD.equals(getType())) {
				return true;
			}
			return false;
		}

		return getGroup().isChannelOnDemand();
	}

	public boolean isEncryption() {
		return isEncryption;
	}

	public boolean isFingerprint() {
		return isFingerprint;
	}

	public boolean isForcedWatermark() {
		return isForcedWatermark;
	}

	public boolean isHlsPlayDrm() {
		return hlsPlayDrm;
	}

	public boolean isMultPlayDrm() {
		return multPlayDrm;
	}

	public void setEncryption(boolean isEncryption) {
		this.isEncryption = isEncryption;
	}

	public void setFingerprint(boolean isFingerprint) {
		this.isFingerprint = isFingerprint;
	}

	public void setForcedWatermark(boolean isForcedWatermark) {
		this.isForcedWatermark = isForcedWatermark;
	}

	public void setGroup(GroupInfo group) {
		GroupInfo jsGroupInfo = group;
		// Mirrors getGroup. With a parent, a non channel-on-demand group is written to the parent
		// and to this object, so getGroup delegates to the parent. Call order matters: before
		// setParent, the group always lands on this object.
		if (parent != null && ((jsGroupInfo != null && !jsGroupInfo.isChannelOnDemand)) && group != null) {
			parent.group = group;
			this.group = group;
		} else {
			this.group = group;
		}

	}

	public void setHlsPlayDrm(boolean hlsPlayDrm) {
		this.hlsPlayDrm = hlsPlayDrm;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLiveChannelType(LiveChannelType liveChannelType) {
		this.liveChannelType = liveChannelType;
	}

	public void setMultPlayDrm(boolean multPlayDrm) {
		this.multPlayDrm = multPlayDrm;
	}

	public void setMutiPlayUrl(String mutiPlayUrl) {
		this.mutiPlayUrl = mutiPlayUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置点播节目号码
	 * 
	 * @param number
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public void setParent(VedioDetailInfo parent) {
		this.parent = parent;
	}

	public void setType(VedioType type) {
		this.type = type;
	}

	public void setVolumeOffset(int volumeOffset) {
		this.volumeOffset = volumeOffset;
	}

	@Override
	public String toString() {
		return "name : " + this.name;
	}
}
