package app.connection;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.t0_2;

/**
 * ConnectionStateCallbacks for a t0_2 manager. Each zaa overload runs under the t0_2.b lock,
 * released in finally. Results are recorded with i and followed by j, and a connect records
 * ConnectionResult.Z the same way while ignoring the bundle. A suspension takes one of two
 * branches depending on m.
 */
public final class SuccessConnectionCallbacks implements ConnectionStateCallbacks {

    /**
     * 管理类
     */
    private final t0_2 manager;

    /**
     * 私有的构造函数
     */
    private SuccessConnectionCallbacks(t0_2 manager) {
        this.manager = manager;
    }

    /**
     * 供外部创建实例的构造函数
     */
    public SuccessConnectionCallbacks(t0_2 manager, AccessMarker marker) {
        // The AccessMarker argument is never read; it only tells this constructor apart from the
        // private one.
        this(manager);
    }

    @Override
    public final void zaa(@NonNull ConnectionResult result) {
        t0_2.b(manager).lock();
        try {
            t0_2.i(this.manager, result);
            t0_2.j(this.manager);
        } finally {
            t0_2.b(manager).unlock();
        }
    }

    @Override
    public final void zaa(int i, boolean b) {
        t0_2.b(manager).lock();
        try {
            // When m is true, h is set to false and f gets the cause and flag. Otherwise h is set
            // to true and the suspension goes to p's onConnectionSuspended.
            if(t0_2.m(manager)) {
                t0_2.h(manager, false);
                t0_2.f(manager, i, b);
            } else {
                t0_2.h(manager, true);
                t0_2.p(manager).onConnectionSuspended(i);
            }
        } finally {
            t0_2.b(manager).unlock();
        }
    }

    @Override
    public final void zaa(@Nullable Bundle bundle) {
        t0_2.b(manager).lock();
        try {
            t0_2.i(manager, ConnectionResult.Z);
            t0_2.j(manager);
        } finally {
            t0_2.b(manager).unlock();
        }
    }

}
