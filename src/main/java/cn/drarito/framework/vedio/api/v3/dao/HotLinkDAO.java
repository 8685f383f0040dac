package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.HotLinkRetrofitRequest;

/**
 * Focus banners of the home page (EPG "FocusList"). They are asked for on every load, uncached.
 */
public class HotLinkDAO {

	/**
	 * Delivers a List of HotLinkInfo, or null when the reply has no FocusList.
	 */
	public static void load(ICallback callback) {
		if (callback == null) {
			callback = ICallback.EMPTY;
		}
		final ICallback cb = callback;
		cb.start();
		cb.loading();
		new HotLinkRetrofitRequest().request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				cb.success(((HotLinkRetrofitRequest) request).getHotLinkList());
				cb.end();
			}

			@Override
			public void failure(IRequest request, Throwable e) {
				cb.failure(e);
				cb.end();
			}
		});
	}

}
