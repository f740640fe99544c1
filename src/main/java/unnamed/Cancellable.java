/*
 * Declares the life cycle of a task that callers can start, pause and clear, and then query.
 */
package unnamed;

public interface Cancellable {

    boolean isFinished();

    void clear();

    boolean isSameAs(Cancellable other);

    boolean isCleared();

    void start();

    boolean isRunning();

    void pause();

    boolean hasResult();
}
