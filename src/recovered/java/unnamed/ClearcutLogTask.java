/*
 * Runnable that, when run, passes eventCode and event to the object returned by
 * DynamiteClearcutLogger.zza(logger), so the logging call happens on whichever thread executes the
 * task.
 */
package unnamed;

import com.google.android.gms.vision.clearcut.DynamiteClearcutLogger;

public final class ClearcutLogTask implements Runnable {
    public final DynamiteClearcutLogger logger;
    public final int eventCode;
    public final ClearcutEvent event;

    public ClearcutLogTask(DynamiteClearcutLogger logger, int eventCode, ClearcutEvent event) {
        this.logger = logger;
        this.eventCode = eventCode;
        this.event = event;
    }

    @Override
    public final void run() {
        DynamiteClearcutLogger.zza(logger).zza(eventCode, event);
    }
}
