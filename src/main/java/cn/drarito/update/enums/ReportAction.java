/*
 * Maps each report action constant to its lowercase action string.
 */
package cn.drarito.update.enums;

public enum ReportAction {
	D_BEGIN("d_begin"),
	D_END("d_end"),
	U_BEGIN("u_begin"),
	U_END("u_end"),
	LATER("later");
	
	public String action = null;
	
	private ReportAction(String action) {
		this.action = action;
	}
	
}
