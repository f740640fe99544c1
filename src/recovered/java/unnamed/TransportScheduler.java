/*
 * Sends event batches to transport backends off the caller's thread, because send passes a
 * TaskFactory task to the executor. scheduleEvent finds the batch's backend by name, lets the
 * backend prepare the config and enqueues an EventFactory event. It then reports to the callback,
 * with null for success or the exception for failure. saveEvent writes the batch with its config
 * through eventWriter, then stores it in eventStore.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class TransportScheduler
implements EventSender {
    /**
     * Log records are filed under TransportEngine's class name.
     */
    public static final Logger LOGGER = Logger.getLogger(TransportEngine.class.getName());
    public final Executor executor;
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final EventStore2 eventWriter;
    public final EventQueue eventQueue;

    public TransportScheduler(Executor executor, BackendRegistry backendRegistry, EventStore eventStore, EventStore2 eventStore2, EventQueue eventQueue) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.eventWriter = eventStore2;
        this.eventQueue = eventQueue;
    }

    public static Object saveEvent(TransportScheduler transportScheduler, EventBatch eventBatch, ConfigSnapshot configSnapshot) {
        transportScheduler.eventWriter.write(eventBatch, configSnapshot);
        // The write runs before the store, so a throw from write skips the store.
        transportScheduler.eventStore.store(eventBatch, 1);
        return null;
    }

    public static void scheduleEvent(TransportScheduler transportScheduler, EventBatch eventBatch, ResultCallback resultCallback, ConfigSnapshot configSnapshot) {
        try {
            Backend backend = transportScheduler.backendRegistry.get(eventBatch.getBackendName());
            // An unregistered backend name is reported as an IllegalArgumentException, and nothing
            // is enqueued.
            if (backend == null) {
                String string = String.format("Transport backend '%s' is not registered", eventBatch.getBackendName());
                LOGGER.warning(string);
                resultCallback.onResult(new IllegalArgumentException(string));
                return;
            }
            // The prepared config replaces the one passed in, so the enqueued event carries the
            // backend's version.
            configSnapshot = backend.prepare(configSnapshot);
            transportScheduler.eventQueue.enqueue(EventFactory.create(transportScheduler, eventBatch, configSnapshot));
            resultCallback.onResult(null);
            return;
        }
        catch (Exception exception) {
            LOGGER.warning("Error scheduling event " + exception.getMessage());
            resultCallback.onResult(exception);
            return;
        }
    }

    @Override
    public void send(EventBatch eventBatch, ConfigSnapshot configSnapshot, ResultCallback resultCallback) {
        this.executor.execute(TaskFactory.createTask(this, eventBatch, resultCallback, configSnapshot));
    }
}
