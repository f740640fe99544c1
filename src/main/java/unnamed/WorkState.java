/*
 * Six states of a work unit; isFinished treats SUCCEEDED, FAILED and CANCELLED as terminal, while
 * ENQUEUED, RUNNING and BLOCKED are not.
 */
package unnamed;

/** Lifecycle states of a work unit. */
public enum WorkState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

    public final boolean isFinished() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }

    public static final WorkState[] allStates() {
        return new WorkState[] { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED };
    }
}
