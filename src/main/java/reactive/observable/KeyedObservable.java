/*
 * An Observable that carries a fixed key, possibly null, set at construction and exposed both as a
 * public final field and through getKey.
 */
package reactive.observable;

import androidx.annotation.Nullable;

import io.reactivex.Observable;

public abstract class KeyedObservable<K, T> extends Observable<T>{
	public final K key;
	
	public KeyedObservable(@Nullable K key) {
		this.key = key;
	}
	@Nullable
    public K getKey() {
		return key;
	}

}
