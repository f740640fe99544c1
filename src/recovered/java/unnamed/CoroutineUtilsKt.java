/*
 * Helpers for the job found in a task context under CoroutineTask.KEY: checking that it is active,
 * cancelling it, and creating a task bound to an optional parent.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class CoroutineUtilsKt {

    /**
     * Does nothing when the context holds no task; cancelJob behaves the same way.
     */
    public static final void ensureJobActive(TaskContext context) {
        CoroutineTask task = (CoroutineTask) context.get(CoroutineTask.KEY);
        if(task != null) {
            TaskSupport.ensureActive(task);
        }
    }

    public static final void cancelJob(TaskContext context, CancellationException cancellationException) {
        CoroutineTask task = (CoroutineTask) context.get(CoroutineTask.KEY);
        if(task != null) {
            task.cancel(cancellationException);
        }
    }

    /**
     * Throws the task's own cancellation exception once the task is no longer active.
     */
    public static final void ensureActive(CoroutineTask task) {
        if(task.isActive()) {
        } else {
            throw task.getCancellationException();
        }
    }

    /**
     * Bit 0 of the mask marks the argument as omitted, so mask 1 creates a task with a null parent
     * and mask 0 uses the given task.
     */
    public static CompletableTask createTask$default(CoroutineTask task, int i, Object obj) {
        return TaskSupport.createTask((i & 1) != 0 ? null : task);
    }

    public static final CompletableTask createTask(CoroutineTask task) {
        return new ParentBoundTask(task);
    }
}
