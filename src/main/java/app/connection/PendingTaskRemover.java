package app.connection;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import tasks.CompleteListener;
import tasks.TaskSource;

/**
 * Removes the task from the registry when its completion listener fires, so hasPending stops
 * counting it.
 */
public final class PendingTaskRemover implements CompleteListener {

    private final PendingResultRegistry registry;

    private final TaskSource<?> task;

    public PendingTaskRemover(PendingResultRegistry registry, TaskSource<?> task) {
        this.registry = registry;
        this.task = task;
    }

    @Override
    public final void onComplete(@NonNull Task completedTask) {
        PendingResultRegistry.getPendingTasks(registry).remove(task);
    }

}
