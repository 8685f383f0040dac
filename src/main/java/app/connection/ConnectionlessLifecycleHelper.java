/*
 * Lifecycle-bound helper that collects UserCache keys for an activity and offers itself to a d_2
 * manager. attach looks up the helper stored under the tag "ConnectionlessLifecycleHelper" in the
 * activity's lifecycle fragment and creates one if it is missing. The constructor stores the new
 * helper under that same tag, so later attach calls reuse it. Start and resume offer the helper to
 * the manager again when keys exist, stop calls the manager's d, and resolved or unresolved errors
 * go to zac or zab.
 */
package app.connection;

import android.app.Activity;

import androidx.collection.ArraySet;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.b_2;
import com.google.android.gms.common.internal.Preconditions;

import util.VisibleForTesting;

public class ConnectionlessLifecycleHelper extends AvailabilityLifecycleHelper {

    /**
     * Keys added by attach; ArraySet keeps one copy of each equal key.
     */
    private final ArraySet<UserCache<?>> apiKeys = new ArraySet();
    private final d_2 client;

    private ConnectionlessLifecycleHelper(LifecycleFragment fragment, d_2 manager) {
        this(fragment, manager, b_2.getInstance());
    }

    /**
     * With an empty key set the manager is not called.
     */
    private final void requestPendingWork() {
        if (!apiKeys.isEmpty()) {
            client.zaa(this);
        }
    }

    public static void attach(Activity activity, d_2 manager, UserCache<?> apiKey) {
        LifecycleFragment fragment = LifecycleCallback.getFragment(activity);
        ConnectionlessLifecycleHelper helper = fragment.getCallbackOrNull("ConnectionlessLifecycleHelper", ConnectionlessLifecycleHelper.class);
        if (helper == null) {
            helper = new ConnectionlessLifecycleHelper(fragment, manager);
        }

        // The null check runs after the helper is found or created, so a null key still leaves a
        // newly registered helper behind.
        Preconditions.checkNotNull(apiKey, "ApiKey cannot be null");
        helper.apiKeys.add(apiKey);
        // The manager is called on every attach, not only when the helper is created.
        manager.zaa(helper);
    }

    @Override
    public final void onErrorResolved() {
        client.zac();
    }

    @Override
    public final void onUnresolvedError(ConnectionResult result, int i) {
        client.zab(result, i);
    }

    public final ArraySet<UserCache<?>> getApiKeys() {
        return apiKeys;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestPendingWork();
    }

    @Override
    public void onStart() {
        super.onStart();
        requestPendingWork();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop always calls d, even when no keys were added.
        client.d(this);
    }

    @VisibleForTesting
    private ConnectionlessLifecycleHelper(LifecycleFragment fragment, d_2 manager, b_2 availability) {
        super(fragment, availability);
        client = manager;
        // Registering under the tag attach searches for is what lets a second attach find this
        // helper.
        z.addCallback("ConnectionlessLifecycleHelper", this);
    }

}
