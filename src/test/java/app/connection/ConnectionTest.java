/*
 * Three Robolectric tests. A DisabledGoogleApiClient throws UnsupportedOperationException carrying
 * its constructor message. TransformExecutors hands out one executor whose thread is named
 * GAC_Transform. PendingResultRegistry fails pending tasks according to the flag each was added
 * with, then drops them.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionTest {

    @Test
    public void disabledClientRefusesEveryCallWithItsMessage() {
        DisabledGoogleApiClient client = new DisabledGoogleApiClient("no play services");
        try {
            client.isConnected();
            // Reached only if isConnected returns normally, which fails the test.
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("no play services", e.getMessage());
        }
    }

    @Test
    public void transformsRunOnTheSharedGacTransformThread() throws Exception {
        // Two calls return the same executor instance.
        assertSame(TransformExecutors.getExecutor(), TransformExecutors.getExecutor());
        // get() blocks until the task has run, so the name is that of the executor's thread.
        String name = TransformExecutors.getExecutor().submit(() -> Thread.currentThread().getName()).get();
        assertEquals("GAC_Transform", name);
    }

    /** failAllPending fails only tasks added with true; a lost connection fails the rest; completed tasks leave. */
    @Test
    public void pendingTasksFailByTheirFlagAndLeaveTheRegistry() {
        PendingResultRegistry registry = new PendingResultRegistry();
        TaskCompletionSource<String> flagged = new TaskCompletionSource<>();
        TaskCompletionSource<String> kept = new TaskCompletionSource<>();
        registry.addPendingTask(flagged, true);
        registry.addPendingTask(kept, false);

        registry.failAllPending();
        // The flagged task fails with the status of GoogleApiManager.zaa, while the other one
        // stays incomplete.
        assertEquals(GoogleApiManager.zaa.getStatusCode(), ((ApiException) flagged.getTask().getException()).getStatusCode());
        assertFalse(kept.getTask().isComplete());
        // Runs what is queued on the main looper before the registry is checked; the unflagged
        // task keeps the registry non-empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registry.hasPending());

        registry.onConnectionLost(1, "x");
        // The reason argument "x" ends the message.
        assertEquals("The connection to Google Play services was lost due to service disconnection. Last reason for disconnect: x",
                ((ApiException) kept.getTask().getException()).getStatus().getStatusMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs again, no task is left.
        assertFalse(registry.hasPending());
    }
}
