/*
 * Moves event batches from one store into another on a supplied executor and reports completion
 * through an event queue. dispatch only schedules the runnable built by RunnableFactory.
 * writeBatches and runGuarded are static entry points that take the dispatcher explicitly.
 */
package unnamed;

import java.util.concurrent.Executor;

public class BatchDispatcher {
    public final Executor executor;
    public final EventStore writer;
    public final EventStore2 source;
    public final EventQueue callback;

    public BatchDispatcher(Executor executor, EventStore2 source, EventStore writer, EventQueue callback) {
        this.executor = executor;
        this.source = source;
        this.writer = writer;
        this.callback = callback;
    }

    public void dispatch() {
        executor.execute(RunnableFactory.create(this));
    }

    public static Object writeBatches(BatchDispatcher dispatcher) {
        for (EventBatch batch : (Iterable<EventBatch>) dispatcher.source.getBatches()) {
            // Every batch read from the source is written with the same second argument, 1.
            dispatcher.writer.write(batch, 1);
        }
        return null;
    }

    public static void runGuarded(BatchDispatcher dispatcher) {
        dispatcher.callback.onComplete(CallbackFactory.create(dispatcher));
    }
}
