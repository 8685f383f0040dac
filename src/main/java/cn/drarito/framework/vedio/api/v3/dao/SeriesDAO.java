/*
 * Caches the episode list of a series, keyed by the parent's id, with the episodes attached to the
 * parent object. load answers from CACHE when it can, starts a silent refresh for keys that clear
 * marked stale, and otherwise requests the list with a SeriesRetrofitRequest. Callback links each
 * returned child to the parent, copies the parent's auth and watermark flags to it, and stores the
 * parent only when CacheManager.EPG_ON_OFF is true and LocalCache reports ONLINE.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.SeriesRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

public class SeriesDAO {

	/**
	 * 系列节目集
	 */
	private static Map<String, VedioDetailInfo> CACHE = new HashMap<String, VedioDetailInfo>();
	private static Set<String> REFRESH = new HashSet<String>();

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}

	/**
	 * The cached value is a parent object with its children attached, returned as is. A missing
	 * parent or empty id fails with NullPointerException before any request.
	 */
	public static void load(VedioDetailInfo parent, ICallback callback) {
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		callback.start();
		if (parent != null && !StringUtils.isEmpty(parent.getId())) {
			VedioDetailInfo info = CACHE.get(parent.getId());
			if (info != null) {
				if (REFRESH.contains(parent.getId())) {
					// A background refresh fills the caller's parent object, not the cached one,
					// and then replaces the cached entry with it.
					new SeriesRetrofitRequest(parent.getId()).request(new Callback(parent, ICallback.EMPTY));
				}
				callback.success(info);
				callback.end();
			} else {
				callback.loading();
				new SeriesRetrofitRequest(parent.getId()).request(new Callback(parent, callback));
			}
		} else {
			callback.failure(new NullPointerException("parent is error"));
			callback.end();
		}
	}

	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;
		public VedioDetailInfo parent = null;

		public Callback(VedioDetailInfo parent, ICallback callback) {
			this.callback = callback;
			this.parent = parent;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SeriesRetrofitRequest seriesRequest = (SeriesRetrofitRequest) request;
			List<VedioDetailInfo> list = seriesRequest.getList();
			// An empty response leaves the parent's children, CACHE and REFRESH unchanged and
			// reports null.
			if (list != null && !list.isEmpty()) {
				parent.setChild(list);
				for (VedioDetailInfo i : list) {
					i.setParent(parent);
					i.setPassAuth(parent.isPassAuth());
					i.setForcedWatermark(parent.isForcedWatermark());
				}
				REFRESH.remove(seriesRequest.getId());
				//是网络模式 且 配置 了 离线缓存 专属请求 进 本地缓存
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(seriesRequest.getId(), parent);
				} else {
					CACHE.remove(seriesRequest.getId());
				}

				callback.success(parent);
			} else {
				callback.success(null);
			}
			callback.end();
		}

	}

}
