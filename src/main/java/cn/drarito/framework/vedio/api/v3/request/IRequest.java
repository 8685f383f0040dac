/*
 * Sets the contract for an HTTP request object. The object supplies its own domain, path,
 * parameters and OkHttpClient, and it receives the response body or error through onSuccess or
 * onFailure. request takes a RequestCallback for the outcome.
 */
package cn.drarito.framework.vedio.api.v3.request;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public interface IRequest {
	public void request(RequestCallback callback);

	public Map<String, String> setParm();

	/**
	 * Its methods do nothing, so subclasses override only the outcome they need.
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
	public OkHttpClient http();
	public void onSuccess(ResponseBody response);
	public void onFailure(Throwable e);
	public interface RequestCallback {
		public void success(IRequest request);
		public void failure(IRequest request, Throwable e);
		/**
		 * A shared callback that ignores both outcomes, for callers that do not need the result.
		 */
		public AbsCallback EMPTY = new AbsCallback() {};

		/**
		 * A callback that carries one value, fixed at construction and read back through getParm
		 * when the outcome arrives.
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
