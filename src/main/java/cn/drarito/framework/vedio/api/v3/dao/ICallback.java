package cn.drarito.framework.vedio.api.v3.dao;

/**
 * Result listener of the DAOs: start, then loading when a request goes out, then success or
 * failure, then end.
 */
public interface ICallback<T> {

	/**
	 * Shared do-nothing callback for callers that ignore the result.
	 */
	public ICallback EMPTY = new AbsCallback() {};

	public void start();

	public void loading();

	public void success(T result);

	public void failure(Throwable e);

	public void end();

	/**
	 * No-op defaults let subclasses override only the callbacks they need.
	 */
	abstract class AbsCallback<T> implements ICallback<T> {
		@Override
		public void start() {}

		@Override
		public void loading() {}

		@Override
		public void success(T result) {}

		@Override
		public void failure(Throwable e) {}

		@Override
		public void end() {}

		/**
		 * Header of the error code shown to the user: 2 for the EPG server.
		 */
		public int getErrorHeader() {
			return 2;
		}
	}
}
