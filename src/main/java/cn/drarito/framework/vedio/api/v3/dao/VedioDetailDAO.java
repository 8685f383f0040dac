/*
 * Caches single programme details by id, with the same stale-and-refresh scheme as the other DAOs:
 * clear marks entries stale, and load returns a cached entry and refreshes a stale one in the
 * background. Callback passes fetched details to changeCache, which ScheduleDAO also calls with a
 * schedule request's info. An item is stored only when it has a group, CacheManager.EPG_ON_OFF is
 * true and LocalCache reports ONLINE.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioDetailRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

public class VedioDetailDAO {

	/**
	 * 单一节目缓存
	 */
	public static Map<String, VedioDetailInfo> CACHE = new HashMap<String, VedioDetailInfo>();
	private static Set<String> REFRESH = new HashSet<String>();

	/**
	 * Without a group nothing changes, not even the stale mark. Otherwise the mark is removed and
	 * the entry is stored or removed, depending on the mode.
	 */
	public static void changeCache(VedioDetailInfo info){
		if(info != null && !StringUtils.isEmpty(info.getId())) {
			if(info.getGroup() != null) {
				REFRESH.remove(info.getId());
				//是网络模式 且 配置 了 离线缓存 专属请求 进 本地缓存
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(info.getId(), info);
				} else {
					CACHE.remove(info.getId());
				}
			}
		}
	}

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}

	/**
	 * A null info fails here without start being called; otherwise start comes from the overload
	 * below.
	 */
	public static void load(VedioDetailInfo info, ICallback callback) {
		if(callback == null){
			callback = ICallback.EMPTY;
		}
		if (info == null) {
			callback.failure(new NullPointerException("info is null"));
			callback.end();
			return;
		}
		load(info.getGroup(), info.getId(), callback);
	}

	/**
	 * The group is only passed to the request. The cache key is the id alone, so the same id under
	 * different groups shares one entry.
	 */
	public static void load(GroupInfo group, String id, ICallback callback) {
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		callback.start();
		if (StringUtils.isEmpty(id)) {
			callback.failure(new IllegalAccessError());
			callback.end();
			return;
		}

		VedioDetailInfo info = CACHE.get(id);
		if (info != null) {
			if(REFRESH.contains(id)) {
				new VedioDetailRetrofitRequest(group, id).request(new Callback(ICallback.EMPTY));
			}
			callback.success(info);
			callback.end();
		} else {
			callback.loading();
			new VedioDetailRetrofitRequest(group, id).request(new Callback(callback));
		}

	}

	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;

		public Callback(ICallback callback) {
			this.callback = callback;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			VedioDetailRetrofitRequest detailRequest = (VedioDetailRetrofitRequest) request;
			VedioDetailInfo info = detailRequest.getInfo();
			// A detail without a group is still returned to the caller but is not cached.
			if (info != null) {
				changeCache(info);
				callback.success(info);
			} else {
				callback.success(null);
			}
			callback.end();
		}

	}

}
