/*
 * An Observable whose upstream work starts only when connect is called; subclasses implement
 * connect(Consumer) and subscribeActual. refCount and autoConnect reuse RxJava's own operators,
 * which require the library's ConnectableObservable type. asRx therefore builds an adapter that
 * forwards connect and subscribe back to this object.
 */
package reactive.observable;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.observable.ObservableRefCount;
import io.reactivex.internal.util.ConnectConsumer;

import io.reactivex.internal.operators.observable.ObservableAutoConnect;

import io.reactivex.plugins.RxJavaPlugins;

public abstract class ConnectableObservable<T> extends Observable<T>{
	@NonNull
    public Observable<T> autoConnect() {
        // Connects when the first observer subscribes.
        return autoConnect(1);
    }
	public final Disposable connect() {
        // Returns the Disposable the subclass passes to the consumer before connect(Consumer)
        // returns; if none was passed by then, the result is null.
        final ConnectConsumer connection = new ConnectConsumer();
        connect(connection);
        return connection.disposable;
    }
	
	 @NonNull
	    public Observable<T> refCount() {
	        // Connects on the first subscriber and disconnects when the subscriber count drops
	        // back to zero; each call builds a new adapter.
	        return RxJavaPlugins.onAssembly(new ObservableRefCount<T>(asRx()));
	    }
	 @NonNull
	    public Observable<T> autoConnect(int numberOfSubscribers) {
	        return autoConnect(numberOfSubscribers, Functions.<Disposable>emptyConsumer());
	    }
	 @NonNull
	    public Observable<T> autoConnect(int numberOfSubscribers, @NonNull Consumer<? super Disposable> connection) {
	        // A count of zero or less connects immediately and returns this object itself; for
	        // example, autoConnect(0) starts emitting now.
	        if (numberOfSubscribers <= 0) {
	            connect(connection);
	            return RxJavaPlugins.onAssembly(this);
	        }

	        // Otherwise the connection waits until that many observers have subscribed, so 2
	        // connects on the second subscriber; the consumer then receives the connection's
	        // Disposable.
	        return RxJavaPlugins.onAssembly(new ObservableAutoConnect<T>(asRx(), numberOfSubscribers, connection));
	    }
	
    public abstract void connect(@NonNull Consumer<? super Disposable> connection);

    /** RxJava's operators take the library's ConnectableObservable: this view delegates to this one. */
    private io.reactivex.observables.ConnectableObservable<T> asRx() {
        return new io.reactivex.observables.ConnectableObservable<T>() {
            @Override
            public void connect(Consumer<? super Disposable> connection) {
                ConnectableObservable.this.connect(connection);
            }

            @Override
            protected void subscribeActual(Observer<? super T> observer) {
                // Goes through subscribe rather than subscribeActual, so plugin hooks and null
                // checks still apply before the subclass sees the observer.
                ConnectableObservable.this.subscribe(observer);
            }
        };
    }

}
