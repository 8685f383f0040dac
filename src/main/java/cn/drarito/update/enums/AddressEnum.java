/*
 * Maps each named endpoint to its relative server path string.
 */
package cn.drarito.update.enums;

public enum AddressEnum {
	UPDATE("/Update/VersionQuery.ashx"),
	REPORT("/Report/UpdateReport.ashx");
	
	public String path = null;
	private AddressEnum(String path) {
		this.path = path;
	}
}
