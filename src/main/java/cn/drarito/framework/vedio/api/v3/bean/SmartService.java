/*
 * Plain holder for one service entry, with a name, a link URL, an image URL and two flags kept as
 * strings. Each field starts null and is read and written only through its getter and setter pair.
 */
package cn.drarito.framework.vedio.api.v3.bean;

public class SmartService {
	
	private String serviceName = null;	//业务名称
	private String serviceUrl = null;	//业务链接
	private String imageUrl = null;		//业务图片
	/**
	 * Kept as a String rather than a boolean, so nothing here parses it and callers decide what
	 * text counts as set.
	 */
	private String isLogin = null;
	private String isBrowse = null;

	
	//**************************JavaBean方法*********************************//
	public String getImageUrl() {
		return imageUrl;
	}
	public String getIsBrowse() {
		return isBrowse;
	}
	public String getIsLogin() {
		return isLogin;
	}
	public String getServiceName() {
		return serviceName;
	}	
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setIsBrowse(String isBrowse) {
		this.isBrowse = isBrowse;
	}
	public void setIsLogin(String isLogin) {
		this.isLogin = isLogin;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
}
