/*
 * Status listener that removes its BasePendingResult from the registry's pending-results map when
 * the result completes, whatever the status, so that hasPending and failPending stop seeing it.
 */
package app.connection;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultRemover implements PendingResult.StatusListener {

    private final PendingResultRegistry registry;

    private final BasePendingResult<?> result;

    public PendingResultRemover(PendingResultRegistry registry, BasePendingResult<?> result) {
        this.registry = registry;
        this.result = result;
    }

    @Override
    public final void onComplete(Status status) {
        PendingResultRegistry.getPendingResults(registry).remove(result);
    }

}
