package cn.drarito.framework.vedio.api.v3.request;

import java.util.Map;

import okhttp3.b0_2;
import okhttp3.w;

public interface IRequest {
	public void request(RequestCallback callback);

	public Map<String, String> setParm();

	/**
	 * No-op defaults let subclasses override only the callbacks they need.
	 */
	abstract class AbsCallback implements IRequest.RequestCallback {
		public void success(IRequest request) {}

		public void failure(IRequest request, Throwable e) {}

		public int getErrorHeader() {
			return 2;
		}
	}

	public String setPath();
	public String setDomain();
	public w http();
	public void onSuccess(b0_2 response);
	public void onFailure(Throwable e);
	public interface RequestCallback {
		public void success(IRequest request);
		public void failure(IRequest request, Throwable e);
		/**
		 * Shared do-nothing callback for callers that ignore the result.
		 */
		public AbsCallback EMPTY = new AbsCallback() {};

		/**
		 * Carries a value fixed at construction, so the callbacks can read it through getParm.
		 */
		abstract class AbsParmCallback<E> extends AbsCallback {
			private E parm = null;
			public AbsParmCallback(E parm) {
				this.parm = parm;
			}
			public E getParm() {
				return parm;
			}
		}
	}
}
