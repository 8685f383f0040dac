package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

/**
 * Switches and clearing for the DAO caches. EPG_ON_OFF lets the catalog, list, detail and series
 * DAOs keep their results; PLAY_ON_OFF does the same for schedules and play URLs.
 */
public class CacheManager {

	public static boolean EPG_ON_OFF = true;

	public static boolean PLAY_ON_OFF = true;

	private CacheManager() {}

	/**
	 * Called after login with the new parameters: a cache time of 0 seconds (ContentListCache,
	 * ScheduleCache) turns that cache off. What is cached is marked for refresh.
	 */
	public static void init() {
		EPG_ON_OFF = ItvContext.getParmInt("cn.drarito.api.config.parm.CONTENTLISTCACHE", 1) > 0;
		PLAY_ON_OFF = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULECACHE", 1) > 0;
		GroupDAO.clear();
		VedioListDAO.clear();
		VedioDetailDAO.clear();
		SeriesDAO.clear();
		ScheduleDAO.clear();
		PlayUrl.clear();
	}

	/**
	 * Drops every cached result, so the next loads go to the server.
	 */
	public static void forceClearAll() {
		GroupDAO.forceClear();
		VedioListDAO.forceClear();
		VedioDetailDAO.forceClear();
		SeriesDAO.forceClear();
		ScheduleDAO.forceClear();
		SubtitleDAO.clear();
		PlayUrl.forceClear();
		VedioMapping.forceClear();
	}

	/**
	 * The server no longer has this item: its channel entry and schedules are dropped, and the
	 * lists and details that may hold it are refreshed on their next load.
	 */
	public static void forceClearAll(VedioBaseInfo info) {
		if (info == null) {
			return;
		}
		VedioMapping.forceClearFromId(info);
		ScheduleDAO.forceClear(info);
		PlayUrl.forceClear();
		GroupDAO.clear();
		VedioListDAO.clear();
		VedioDetailDAO.clear();
		SeriesDAO.clear();
	}

}
