/*
 * Keeps the first non-null item, cancels the upstream and releases the latch; an error arriving
 * after a value goes to RxJavaPlugins.
 */
package reactive.blocking;

import io.reactivex.plugins.RxJavaPlugins;

public final class BlockingFirstSubscriber<T> extends BlockingBaseSubscriber<T> {

  @Override
  public void onNext(T t) {
    if (value == null) {
      this.value = t;
      upstream.cancel();
      countDown();
    }
  }

  @Override
  public void onError(Throwable t) {
    if (value == null) {
      error = t;
    } else {
      RxJavaPlugins.onError(t);
    }
    countDown();
  }
}
