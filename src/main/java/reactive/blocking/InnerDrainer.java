/*
 * Callbacks through which inner queued subscribers report items, errors and completion, plus a
 * method to trigger draining.
 */
package reactive.blocking;

import io.reactivex.internal.subscribers.InnerQueuedSubscriber;

public interface InnerDrainer<T> {

    void innerNext(InnerQueuedSubscriber<T> inner, T value);

    void innerError(InnerQueuedSubscriber<T> inner, Throwable e);

    void innerComplete(InnerQueuedSubscriber<T> inner);

    void drain();
}
