/*
 * Tests the local blocking subscribers and the local `ConnectableObservable` base against RxJava
 * sources. `Published` adapts RxJava's `publish()` to that base, so connect, refCount and
 * autoConnect can be observed through `PublishSubject.hasObservers`. The subscriber tests run the
 * source on `Schedulers.single()`, so `blockingGet` must wait for items that arrive on another
 * thread.
 */
package reactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import reactive.blocking.BlockingFirstSubscriber;
import reactive.blocking.BlockingLastSubscriber;
import reactive.observable.ConnectableObservable;

public class ReactiveTest {

    /** A connectable over RxJava's publish() of a subject, so the test sees when it is connected. */
    static final class Published<T> extends ConnectableObservable<T> {
        /**
         * The RxJava connectable that does the work. It subscribes to the source only when it is
         * connected.
         */
        final io.reactivex.observables.ConnectableObservable<T> rx;

        Published(io.reactivex.Observable<T> source) {
            rx = source.publish();
        }

        @Override
        public void connect(Consumer<? super Disposable> connection) {
            // Hands the caller's consumer to RxJava, so the caller receives the connection's
            // `Disposable` and can disconnect.
            rx.connect(connection);
        }

        @Override
        protected void subscribeActual(Observer<? super T> observer) {
            // Subscribers attach to the publisher only and do not trigger a connection by
            // themselves.
            rx.subscribe(observer);
        }
    }

    @Test
    public void firstSubscriberAwaitsTheFirstItemAndCancels() {
        AtomicBoolean cancelled = new AtomicBoolean();
        BlockingFirstSubscriber<Integer> first = new BlockingFirstSubscriber<>();
        // `range(7, 5)` emits 7, 8, 9, 10 and 11, so the first item is 7.
        Flowable.range(7, 5).subscribeOn(Schedulers.single())
                .doOnCancel(() -> cancelled.set(true)).subscribe(first);
        assertEquals(7, (int) first.blockingGet());
        // After taking the first item, the subscriber cancels the upstream instead of draining the
        // rest.
        assertTrue(cancelled.get());
    }

    @Test
    public void lastSubscriberKeepsTheLastItemAndAnErrorWins() {
        BlockingLastSubscriber<Integer> last = new BlockingLastSubscriber<>();
        Flowable.range(7, 5).subscribeOn(Schedulers.single()).subscribe(last);
        // 11 is the last of 7 through 11.
        assertEquals(11, (int) last.blockingGet());

        IllegalStateException boom = new IllegalStateException("boom");
        BlockingLastSubscriber<Integer> failed = new BlockingLastSubscriber<>();
        // The error arrives after 1, 2 and 3, yet `blockingGet` must rethrow that very exception
        // instance, unwrapped, rather than return 3.
        Flowable.range(1, 3).concatWith(Flowable.<Integer>error(boom)).subscribe(failed);
        try {
            failed.blockingGet();
            fail();
        } catch (IllegalStateException e) {
            assertSame(boom, e);
        }
    }

    @Test
    public void connectRefCountAndAutoConnectAttachTheSource() {
        PublishSubject<Integer> source = PublishSubject.create();
        Published<Integer> published = new Published<>(source);

        // The no-argument `connect` returns the connection's `Disposable`, and disposing it
        // detaches from the subject.
        Disposable connection = published.connect();
        assertTrue(source.hasObservers());
        connection.dispose();
        assertFalse(source.hasObservers());

        // `refCount` connects on the first subscriber and disconnects once the last one disposes.
        TestObserver<Integer> counted = published.refCount().test();
        assertTrue(source.hasObservers());
        counted.dispose();
        assertFalse(source.hasObservers());

        // With `autoConnect(2)`, the first subscriber does not connect; the second one does, after
        // which both receive 5.
        io.reactivex.Observable<Integer> auto = published.autoConnect(2);
        TestObserver<Integer> a = auto.test();
        assertFalse(source.hasObservers());
        TestObserver<Integer> b = auto.test();
        source.onNext(5);
        a.assertValue(5);
        b.assertValue(5);
    }
}
