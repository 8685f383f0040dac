/*
 * Serializable account record whose public fields callers read and write directly, with no
 * accessors. toString prints every field but masks the password.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

public class UserAccount implements Serializable {
	/**
	 * 用户类型
	 */
	public int UserType;
	public String UserId;
	public String Pwd;

	/**
	 * 用户真名
	 */
	public String TrueName;
	public String OpenMobileRemoteControl;

	/**
	 * 用户所属的城市ID
	 */
	public String CityId;
	public String CityName;

	/**
	 * 是否开启 Buffer缓冲上报
	 */
	public String OpenBufferReport;

	/**
	 * 用户账号所属级别
	 */
	public int UserLevel;

	@Override
	public String toString() {
		// A null Pwd prints as null and any other value, even an empty one, prints as ******, so
		// the password text itself is never printed.
		return "UserAccount{" +
				"UserId='" + UserId + '\'' +
				", Pwd='" + (Pwd == null ? null : "******") + '\'' +
				", UserLevel=" + UserLevel +
				", UserType=" + UserType +
				", CityId='" + CityId + '\'' +
				", OpenBufferReport='" + OpenBufferReport + '\'' +
				", OpenMobileRemoteControl='" + OpenMobileRemoteControl + '\'' +
				", TrueName='" + TrueName + '\'' +
				", CityName='" + CityName + '\'' +
				'}';
	}
}
