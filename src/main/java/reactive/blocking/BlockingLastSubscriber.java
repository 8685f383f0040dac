/*
 * Overwrites value on each item, so onComplete leaves the last one; an error clears it.
 */
package reactive.blocking;

public final class BlockingLastSubscriber<T> extends BlockingBaseSubscriber<T> {

  @Override
  public void onNext(T t) {
    value = t;
  }

  @Override
  public void onError(Throwable t) {
    value = null;
    error = t;
    countDown();
  }
}
