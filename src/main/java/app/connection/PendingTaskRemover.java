/*
 * OnCompleteListener that removes its TaskCompletionSource from the registry's pending-tasks map
 * when the task completes, whether it succeeded, failed or was cancelled, so hasPending stops
 * counting it.
 */
package app.connection;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingTaskRemover implements OnCompleteListener {

    private final PendingResultRegistry registry;

    private final TaskCompletionSource<?> task;

    public PendingTaskRemover(PendingResultRegistry registry, TaskCompletionSource<?> task) {
        this.registry = registry;
        this.task = task;
    }

    @Override
    public final void onComplete(@NonNull Task completedTask) {
        PendingResultRegistry.getPendingTasks(registry).remove(task);
    }

}
