/*
 * Sends stored event batches to the backend named by each batch and records the outcome in the
 * event store. uploadAsync hands a runnable to the executor. runUpload checks connectivity, then
 * either reschedules the batch or calls upload, and runs the callback whatever happens. upload
 * loads the batch's events and records the result inside guard.runCritical sections, with the
 * network send between them outside the guard. The attempt number is carried along and grows by
 * one on each rescheduled retry.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class EventUploader {
    public final Context context;
    public final BackendRegistry backends;
    public final EventStore eventStore;
    public final UploadScheduler scheduler;
    public final Executor executor;
    public final EventQueue guard;
    public final Clock clock;

    public EventUploader(Context context, BackendRegistry backends, EventStore eventStore, UploadScheduler scheduler, Executor executor, EventQueue guard, Clock clock) {
        this.context = context;
        this.backends = backends;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        this.executor = executor;
        this.guard = guard;
        this.clock = clock;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void upload(EventBatch batch, int attempt) {
        Backend backend = backends.get(batch.getBackendName());
        Iterable<Event> events = (Iterable<Event>) guard.runCritical(LoadEventsSection.create(this, batch));
        // An empty batch returns early: nothing is sent, recorded or rescheduled.
        if (!events.iterator().hasNext()) {
            return;
        }
        UploadResult uploadResult;
        // No send happens here; the fatal result goes to the same recording step as a real
        // response.
        if (backend == null) {
            Logging.log("Uploader", "Unknown backend for %s, deleting event batch for it...", batch);
            uploadResult = UploadResult.fatalError();
        } else {
            List data = new ArrayList<>();
            for (Event event : events) {
                data.add(event.getPayload());
            }
            uploadResult = backend.send(BatchRequest.builder()
                    .setEvents(data)
                    .setExtras(batch.getExtras())
                    .build());
        }
        guard.runCritical(
            EventProducerFactory.create(this, uploadResult, events, batch, attempt)
        );

    }

    public void uploadAsync(EventBatch batch, int attempt, Runnable callback) {
        executor.execute(UploadRunnable.create(
            this, batch, attempt, callback
        ));
    }

    public static Iterable loadEvents(EventUploader eventUploader, EventBatch eventBatch) {
        return eventUploader.eventStore.loadBatch(eventBatch);
    }

    public static Object handleResponse(EventUploader eventUploader, UploadResult uploadResult, Iterable iterable, EventBatch eventBatch, int i) {
        // A transient error on attempt 2 records a failure for these events and schedules attempt
        // 3.
        if (uploadResult.getStatus() == UploadResult.Status.TRANSIENT_ERROR) {
            eventUploader.eventStore.recordFailure(iterable);
            eventUploader.scheduler.schedule(eventBatch, i + 1);
        } else {
            eventUploader.eventStore.recordSuccess(iterable);
            if (uploadResult.getStatus() == UploadResult.Status.OK) {
                // A clock time of 10000 and a wait of 500 give a next call time of 10500.
                eventUploader.eventStore.recordNextCallTime(eventBatch, eventUploader.clock.getTime() + uploadResult.getWaitMillis());
            }
            // Events still left in the store for this batch get a forced schedule that starts
            // again at attempt 1.
            if (eventUploader.eventStore.hasPendingEvents(eventBatch)) {
                eventUploader.scheduler.scheduleForced(eventBatch, 1, true);
            }
        }
        return null;
    }

    public static Object reschedule(EventUploader eventUploader, EventBatch eventBatch, int i) {
        eventUploader.scheduler.schedule(eventBatch, i + 1);
        return null;
    }

    public static void runUpload(EventUploader eventUploader, EventBatch eventBatch, int i, Runnable runnable) {
        try {
            eventUploader.guard.runCritical(ValueSupplier.of(eventUploader.eventStore));
            if (!eventUploader.isNetworkAvailable()) {
                eventUploader.guard.runCritical(RescheduleSection.create(eventUploader, eventBatch, i));
            } else {
                eventUploader.upload(eventBatch, i);
            }
        } catch (WrappedException e) {
            eventUploader.scheduler.schedule(eventBatch, i + 1);
        } finally {
            // The callback runs on every path, including other exceptions, which still propagate
            // after it.
            runnable.run();
        }
    }
}
