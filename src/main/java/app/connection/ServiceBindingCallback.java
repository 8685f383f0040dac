/*
 * Progress callback for one Api of a q_2 client. It holds the client only weakly. On a
 * service-binding report it checks that it is on the looper of q_2.p(client).r, takes the q_2.o
 * lock, and goes on only if q_2.h(client, 0) allows it. A failed result is passed with the api and
 * autoManage flag to c, and C runs when D returns true.
 */
package app.connection;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;

public final class ServiceBindingCallback implements BaseGmsClient.ConnectionProgressReportCallbacks {

    private final Api<?> api;

    private final boolean autoManage;

    /**
     * q_2 弱引用
     */
    private final WeakReference<q_2> clientRef;

    public ServiceBindingCallback(q_2 apiClient, Api<?> api, boolean autoManage) {
        // The weak reference lets the q_2 client be collected while this callback is still held
        // elsewhere.
        this.clientRef = new WeakReference<>(apiClient);
        this.api = api;
        this.autoManage = autoManage;
    }

    @Override
    public final void onReportServiceBinding(@NonNull ConnectionResult result) {
        q_2 client = clientRef.get();
        // Once the client has been collected, reports are dropped silently.
        if(client == null) {
            return;
        }

        // checkState throws IllegalStateException when the call comes from any other thread.
        Preconditions.checkState(Looper.myLooper() == q_2.p(client).r.getLooper(), "onReportServiceBinding must be called on the GoogleApiClient handler thread");
        q_2.o(client).lock();
        try {
            // When h returns false the report is ignored, and the finally block still releases the
            // lock.
            if(!q_2.h(client, 0)) {
                return;
            }
            if(!result.isSuccess()) {
                q_2.c(client, result, api, autoManage);
            }
            if(q_2.D(client)) {
                q_2.C(client);
            }
        } finally {
            q_2.o(client).unlock();
        }
    }

    /**
     * Static accessor exposing the private autoManage flag.
     */
    public static boolean getAutoManage(ServiceBindingCallback instance) {
        return instance.autoManage;
    }

}
