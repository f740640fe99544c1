/*
 * Runnable that asks a Processor to stop one piece of work, through the foreground stop call or
 * the normal one, and logs the work spec id with the boolean result.
 */
package unnamed;

public final class StopWorkRunnable implements Runnable {
    public final Processor processor;
    public final WorkId workId;
    public final boolean foreground;
    public final int reason;

    public StopWorkRunnable(Processor processor, WorkId workId, boolean foreground) {
        // Without an explicit reason, -512 is passed on as the reason.
        this(processor, workId, foreground, -512);
    }

    public StopWorkRunnable(Processor processor, WorkId workId, boolean foreground, int reason) {
        // getClass throws NullPointerException for a null processor or work id before any field is
        // set.
        processor.getClass();
        workId.getClass();
        this.processor = processor;
        this.workId = workId;
        this.foreground = foreground;
        this.reason = reason;
    }

    @Override
    public void run() {
        boolean stopStatus;
        if (this.foreground) {
            stopStatus = this.processor.stopForegroundWork(this.workId, this.reason);
        } else {
            stopStatus = this.processor.stopWork(this.workId, this.reason);
        }

        Logger3.getInstance().log(Logger3.createTag("StopWorkRunnable"),
                "StopWorkRunnable for " + this.workId.getWorkSpec().getId() +
                "; Processor.stopWork = " + stopStatus);
    }
}
