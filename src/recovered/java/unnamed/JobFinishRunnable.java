/*
 * Captures a JobInfoSchedulerService and its JobParameters and, when run, passes both to
 * JobInfoSchedulerService.a, so that call can be deferred to whichever thread runs this.
 */
package unnamed;

import android.app.job.JobParameters;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

public final class JobFinishRunnable implements Runnable {

    public final JobInfoSchedulerService service;
    public final JobParameters parameters;

    public JobFinishRunnable(JobInfoSchedulerService service, JobParameters parameters) {
        this.service = service;
        this.parameters = parameters;
    }

    /**
     * Same as the constructor, but the result is typed as Runnable.
     */
    public static Runnable create(JobInfoSchedulerService service, JobParameters parameters) {
        return new JobFinishRunnable(service, parameters);
    }

    @Override
    public void run() {
        JobInfoSchedulerService.a(this.service, this.parameters);
    }
}
