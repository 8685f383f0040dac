/*
 * Holds one subscription package: name, create and expiration dates, a money string, a count, a
 * status string, logo and icon addresses, and a near-expiry flag. The flag is not computed from
 * expirationTime. It reports only what setFastExpired stored, so the caller must keep it in step
 * with the dates.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 包月信息
 */
public class PackageInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private Date expirationTime;
	private Date createTime;
	private String money;
	private int num;

	/**
	 * 快过期的
	 */
	private boolean fastExpired = false;
	private String status;
	private String logoUrl;

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Returns the stored Date object itself, so changing it through this reference also changes
	 * this package's value.
	 */
	public Date getExpirationTime() {
		return expirationTime;
	}

	/**
	 * A separate field from logoUrl, and the two are stored independently.
	 */
	private String iconUrl;

	public String getIconUrl() {
		return iconUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getMoney() {
		return money;
	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return num;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * False unless setFastExpired(true) was called, whatever the expiration date is.
	 */
	public boolean isFastExpired() {
		return fastExpired;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}

	public void setFastExpired(boolean fastExpired) {
		this.fastExpired = fastExpired;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
