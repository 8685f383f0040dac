/*
 * GoogleApiClient whose every overridden method throws UnsupportedOperationException carrying the
 * message given at construction. No call on it connects, reports state, registers listeners or
 * dumps diagnostics. It holds only that message and never changes it. Code that may receive this
 * client instead of a working one has to avoid calling it or catch the exception. This includes
 * the query methods, which throw instead of returning false or a result.
 */
package app.connection;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class DisabledGoogleApiClient extends GoogleApiClient {

    /**
     * 提示语
     */
    private final String message;

    public DisabledGoogleApiClient(String message) {
        this.message = message;
    }

    @Override
    public ConnectionResult blockingConnect() {
        // Connection attempts fail at once with the exception; no ConnectionResult is returned, so
        // no result code is available to inspect.
        throw new UnsupportedOperationException(message);
    }

    @Override
    public ConnectionResult blockingConnect(long time, @NonNull TimeUnit timeUnit) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void connect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Diagnostics also throw, so a caller dumping several clients gets the exception instead
        // of any output for this one.
        throw new UnsupportedOperationException(message);
    }

    @NonNull
    @Override
    public ConnectionResult getConnectionResult(@NonNull Api<?> api) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean hasConnectedApi(@NonNull Api<?> api) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean isConnected() {
        // State queries throw rather than answer false, so isConnected or isConnecting cannot be
        // used to check whether this client is usable.
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean isConnecting() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean isConnectionCallbacksRegistered(@NonNull GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(@NonNull GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void reconnect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void registerConnectionCallbacks(@NonNull GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // Listener registration throws, so no callbacks can ever be attached; the isRegistered and
        // unregister methods fail the same way.
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void registerConnectionFailedListener(@NonNull GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void stopAutoManage(@NonNull FragmentActivity lifecycleActivity) {
        // Even releasing auto-management throws, so lifecycle teardown code that calls this must
        // expect the exception.
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void unregisterConnectionCallbacks(@NonNull GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void unregisterConnectionFailedListener(@NonNull GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(message);
    }

}
