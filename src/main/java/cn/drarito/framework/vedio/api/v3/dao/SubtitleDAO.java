/*
 * Caches subtitle lists by id, with no stale marking. A non-empty cached list is returned
 * directly; otherwise a SubtitleRetrofitRequest fetches the list, and Callback stores any
 * non-empty result. clear drops everything.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SubtitleRetrofitRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class SubtitleDAO {

	private static Map<String, List<SubtitleInfo>> CACHE = new HashMap<String, List<SubtitleInfo>>();

	public static void clear(){
		synchronized(CACHE){
			CACHE.clear();
		}
	}

	/**
	 * An empty id fails with IllegalAccessError. Only non-empty lists are ever stored, so an id
	 * whose response is empty is fetched again on every call.
	 */
	public static synchronized void load(String id, ICallback callback) {
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		callback.start();
		if (StringUtils.isEmpty(id)) {
			callback.failure(new IllegalAccessError());
			callback.end();
			return;
		}

		List<SubtitleInfo> list = CACHE.get(id);
		if (list != null && !list.isEmpty()) {
			callback.success(list);
			callback.end();
		} else {
			callback.loading();
			new SubtitleRetrofitRequest(id).request(new Callback(id, callback));
		}

	}

	public static class Callback implements IRequest.RequestCallback {

		public ICallback callback = null;
		public String id = null;

		public Callback(String id, ICallback callback) {
			this.callback = callback;
			this.id = id;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SubtitleRetrofitRequest subtitleRequest = (SubtitleRetrofitRequest) request;
			List<SubtitleInfo> list = subtitleRequest.getList();
			if (list != null && !list.isEmpty()) {
				// An empty response is not cached and gives success with null.
				CACHE.put(id, list);
				callback.success(list);
			} else {
				callback.success(null);
			}
			callback.end();
		}

	}

}
