/*
 * Receives the connection callbacks for a q_2 owner and forwards them. On connect it gives the
 * SignInSession from q_2.t a new SignInResponseCallback, and on failure it sends the
 * ConnectionResult down one of two branches. Both paths run under the lock from q_2.o, except the
 * connect path when zae() returns false. Suspension is ignored.
 */
package app.connection;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.common.internal.Preconditions;

import signin.SignInSession;

public final class ClientConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final q_2 owner;

    private ClientConnectionListener(q_2 owner) {
        this.owner = owner;
    }

    /**
     * 供外部创建实例的构造函数
     */
    public ClientConnectionListener(q_2 owner, CancelNotificationTask marker) {
        // The CancelNotificationTask argument is never read; it only tells this public constructor
        // apart from the private one.
        this(owner);
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        SignInSession client;
        // When zae() is true, the callback is handed over under the lock, and a null from q_2.t
        // ends the call quietly. Otherwise the unlocked path below requires q_2.t to be non-null.
        if (Preconditions.checkNotNull(q_2.z(owner)).zae()) {
            q_2.o(owner).lock();
            try {
                if ((client = q_2.t(owner)) == null) {
                    return;
                }
                client.zaa(new SignInResponseCallback(owner));
            } finally {
                q_2.o(owner).unlock();
            }
            return;
        }
        // checkNotNull throws here if q_2.t returns null, unlike the locked branch, which just
        // returns.
        Preconditions.checkNotNull(q_2.t(owner)).zaa(new SignInResponseCallback(owner));
    }

    @Override
    public final void onConnectionSuspended(int i) {
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // If q_2.m accepts the result, B then C run; otherwise the result goes to b. The finally
        // block releases the lock even if any of these throws.
        q_2.o(owner).lock();
        try {
            if (q_2.m(owner, connectionResult)) {
                q_2.B(owner);
                q_2.C(owner);
            } else {
                q_2.b(owner, connectionResult);
            }
        } finally {
            q_2.o(owner).unlock();
        }
    }

}
