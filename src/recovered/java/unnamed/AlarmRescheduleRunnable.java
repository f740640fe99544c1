/*
 * Shared singleton Runnable; getInstance returns the same INSTANCE, and run delegates to a static
 * method of the datatransport AlarmManagerSchedulerBroadcastReceiver.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AlarmRescheduleRunnable implements Runnable {
    public static final AlarmRescheduleRunnable INSTANCE = new AlarmRescheduleRunnable();

    public static Runnable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        AlarmManagerSchedulerBroadcastReceiver.a();
    }
}
