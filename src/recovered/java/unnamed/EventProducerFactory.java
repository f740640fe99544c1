/*
 * Captures the five arguments when created and defers the work: get() passes them unchanged to
 * EventUploader.uploadOnExecutor. The upload therefore runs only when the callback is invoked, on
 * the thread that invokes it, and as often as get is called.
 */
package unnamed;

public final class EventProducerFactory implements EventQueue.ResultCallback {
    public final EventUploader owner;
    public final UploadResult clock;
    public final Iterable sources;
    public final EventBatch scheduler;
    public final int index;

    public EventProducerFactory(
            EventUploader owner,
            UploadResult clock,
            Iterable sources,
            EventBatch scheduler,
            int index) {
        this.owner = owner;
        this.clock = clock;
        this.sources = sources;
        this.scheduler = scheduler;
        this.index = index;
    }

    /**
     * Returns the instance typed as the callback interface, so callers depend only on
     * EventQueue.ResultCallback.
     */
    public static EventQueue.ResultCallback create(
            EventUploader owner,
            UploadResult clock,
            Iterable sources,
            EventBatch scheduler,
            int index) {
        return new EventProducerFactory(owner, clock, sources, scheduler, index);
    }

    @Override
    public Object get() {
        return EventUploader.uploadOnExecutor(
                owner, clock, sources, scheduler, index);
    }
}
