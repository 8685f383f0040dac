/*
 * Tracks outstanding BasePendingResults and TaskCompletionSources so they can be failed together.
 * Each add stores a Boolean flag and attaches a remover listener that deletes the entry once it
 * completes. onConnectionLost fails every entry with a status code of 20 and a built message.
 * failAllPending fails only entries whose flag was true. Both maps hold weak keys, so entries also
 * disappear once nothing else references them.
 */
package app.connection;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PendingResultRegistry {

    /**
     * pendingResults
     */
    private final Map<BasePendingResult<?>, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * pendingTasks
     */
    private final Map<TaskCompletionSource<?>, Boolean> pendingTasks = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Listener is added after the put, so a result that completes at once is still removed by
     * PendingResultRemover.
     */
    public final void addPendingResult(BasePendingResult<? extends Result> pendingResult, boolean put) {
        pendingResults.put(pendingResult, put);
        pendingResult.addStatusListener(new PendingResultRemover(this, pendingResult));
    }

    public final <TResult> void addPendingTask(TaskCompletionSource<TResult> task, boolean put) {
        pendingTasks.put(task, put);
        task.getTask().addOnCompleteListener(new PendingTaskRemover(this, task));
    }

    /**
     * hasPending
     */
    public final boolean hasPending() {
        // Checks both maps independently; true if either still holds an entry, including
        // flagged-false ones.
        return !pendingResults.isEmpty() || !pendingTasks.isEmpty();
    }

    /**
     * failPending
     */
    private final void failPending(boolean b, Status s) {
        Map<BasePendingResult<?>, Boolean> tempResults;
        synchronized (pendingResults) {
            tempResults = new HashMap<>(pendingResults);
        }
        Map<TaskCompletionSource<?>, Boolean> tempTasks;
        synchronized (pendingTasks) {
            tempTasks = new HashMap<>(pendingTasks);
        }
        for (Map.Entry<BasePendingResult<?>, Boolean> entry : tempResults.entrySet()) {
            // With b true every entry fails; with b false only entries registered with true do.
            if (b || entry.getValue()) {
                entry.getKey().forceFailureUnlessReady(s);
            }
        }
        for (Map.Entry<TaskCompletionSource<?>, Boolean> entry : tempTasks.entrySet()) {
            if (b || entry.getValue()) {
                entry.getKey().trySetException(new ApiException(s));
            }
        }
    }

    /**
     * The message is built from the cause and reason. Example: cause 1 and reason "x" give "The
     * connection to Google Play services was lost due to service disconnection. Last reason for
     * disconnect: x". Causes other than 1 and 3 add no cause text.
     */
    public final void onConnectionLost(int disconnectionCause, @Nullable String disconnectionReason) {
        StringBuilder sb = new StringBuilder("The connection to Google Play services was lost");
        if (disconnectionCause == 1) {
            sb.append(" due to service disconnection.");
        } else if (disconnectionCause == 3) {
            sb.append(" due to dead object exception.");
        }
        if (disconnectionReason != null) {
            sb.append(" Last reason for disconnect: ");
            sb.append(disconnectionReason);
        }
        failPending(true, new Status(20, sb.toString()));
    }

    /**
     * 仅使标记为 true 的挂起项失败
     */
    public final void failAllPending() {
        // Fails only entries registered with true, using GoogleApiManager.zaa as the status.
        failPending(false, GoogleApiManager.zaa);
    }

    /**
     * Static accessors give the remover listeners access to the private maps, which are returned
     * as raw Map types.
     */
    public static Map getPendingResults(PendingResultRegistry instance) {
        return instance.pendingResults;
    }

    public static Map getPendingTasks(PendingResultRegistry instance) {
        return instance.pendingTasks;
    }

}
