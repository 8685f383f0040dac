/*
 * ConnectionStateCallbacks for a t0_2 manager. Each of the three zaa overloads takes the lock from
 * t0_2.b, updates the manager and releases the lock in finally. A failure result is stored with a
 * and followed by j. A connect stores its bundle with g, records ConnectionResult.Z with a, and
 * calls j. A suspension takes one of two branches described below.
 */
package app.connection;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.t0_2;

public final class FallbackConnectionCallbacks implements ConnectionStateCallbacks {

    /**
     * 管理类
     */
    private final t0_2 manager;

    /**
     * 私有的构造函数
     */
    private FallbackConnectionCallbacks(t0_2 manager) {
        this.manager = manager;
    }

    /**
     * 供外部创建实例的构造函数
     */
    public FallbackConnectionCallbacks(t0_2 manager, AccessMarker marker) {
        // The AccessMarker argument is never read; it only tells this constructor apart from the
        // private one.
        this(manager);
    }

    @Override
    public final void zaa(@NonNull ConnectionResult result) {
        t0_2.b(manager).lock();
        try {
            t0_2.a(manager, result);
            t0_2.j(manager);
        } finally {
            t0_2.b(manager).unlock();
        }
    }

    @Override
    public final void zaa(int i, boolean b) {
        t0_2.b(manager).lock();
        try {
            // The suspension is passed on through o's onConnectionSuspended, with the h flag set
            // to true, only when m is false and n holds a successful result. In every other case h
            // is set to false and f gets the cause and flag.
            if (!t0_2.m(manager) && t0_2.n(manager) != null && t0_2.n(manager).isSuccess()) {
                t0_2.h(manager, true);
                t0_2.o(manager).onConnectionSuspended(i);
            } else {
                t0_2.h(manager, false);
                t0_2.f(manager, i, b);
            }
        } finally {
            t0_2.b(manager).unlock();
        }
    }

    @Override
    public final void zaa(@Nullable Bundle bundle) {
        t0_2.b(manager).lock();
        try {
            // The bundle is stored before the result, so j runs with both already set.
            t0_2.g(manager, bundle);
            t0_2.a(manager, ConnectionResult.Z);
            t0_2.j(manager);
        } finally {
            t0_2.b(manager).unlock();
        }
    }

}
