package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.GroupRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Catalog trees (EPG "Catalog") cached by the requested group id.
 */
public class GroupDAO {

	private static Map<String, GroupInfo> CACHE = new HashMap<String, GroupInfo>();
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
	 * Delivers the GroupInfo whose id is groupId, with its children. A cached tree is returned at
	 * once; if clear() marked it, a background request with ICallback.EMPTY refreshes it.
	 */
	public static void load(String groupId, ICallback callback) {
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		callback.start();
		if (StringUtils.isEmpty(groupId)) {
			callback.failure(new NullPointerException("group id is null"));
			callback.end();
			return;
		}
		GroupInfo info = CACHE.get(groupId);
		if (info != null) {
			if (REFRESH.contains(groupId)) {
				new GroupRetrofitRequest(groupId).request(new Callback(groupId, ICallback.EMPTY));
			}
			callback.success(info);
			callback.end();
		} else {
			callback.loading();
			new GroupRetrofitRequest(groupId).request(new Callback(groupId, callback));
		}
	}

	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;
		public String groupId = null;

		public Callback(String groupId, ICallback callback) {
			this.groupId = groupId;
			this.callback = callback;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			GroupInfo info = ((GroupRetrofitRequest) request).getInfo();
			if (info != null) {
				REFRESH.remove(groupId);
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
					CACHE.put(groupId, info);
				} else {
					CACHE.remove(groupId);
				}
			}
			// An empty catalog is success(null) and is not cached.
			callback.success(info);
			callback.end();
		}
	}

}
