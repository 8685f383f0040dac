/*
 * A one-count latch that a Flowable subscriber releases on completion or error. Subclasses decide
 * what goes into value and error, and blockingGet waits on the latch and then returns or throws.
 */
package reactive.blocking;

import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BlockingHelper;
import io.reactivex.internal.util.ExceptionHelper;

import org.reactivestreams.Subscription;

import java.util.concurrent.CountDownLatch;

public abstract class BlockingBaseSubscriber<T> extends CountDownLatch implements FlowableSubscriber<T> {
  public T value;
  public Throwable error;

  public Subscription upstream;

  public volatile boolean done;

  public BlockingBaseSubscriber() {
    super(1);
  }

  @Override public final void onComplete() {
    countDown();
  }

  @Override public final void onSubscribe(Subscription s) {
    if (SubscriptionHelper.validate(this.upstream, s)) {
      this.upstream = s;
      // done can be set from outside. The second check catches a stop that arrives during request
      // and cancels the upstream.
      if (!done) {
        s.request(Long.MAX_VALUE);
        if (done) {
          upstream = SubscriptionHelper.CANCELLED;
          s.cancel();
        }
      }
    }
  }

  /**
   * Blocks until the latch is released, then returns the stored value or throws the stored error.
   * @return the stored value
   */
  public final T blockingGet() {
    if (getCount() != 0) {
      try {
        // Throws instead of waiting if RxJava disallows blocking on the current thread.
        BlockingHelper.verifyNonBlocking();

        await();
      } catch (InterruptedException e) {
        // On interrupt the upstream is cancelled before the exception is rethrown.
        Subscription d = upstream;
        upstream = SubscriptionHelper.CANCELLED;
        if (d != null) {
          d.cancel();
        }
        throw ExceptionHelper.wrapOrThrow(e);
      }
    }
    Throwable e = error;
    if (e != null) {
      throw ExceptionHelper.wrapOrThrow(e);
    }
    return value;
  }
}
