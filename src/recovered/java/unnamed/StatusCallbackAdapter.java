/*
 * Adapts a status callback for task completion. Each onResult hands the Status, its ResultData and
 * the TaskCompletionHelper captured at construction to ResultDelivery.deliver.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class StatusCallbackAdapter extends StatusCallback {
    public final TaskCompletionHelper taskCompletionHelper;
    
    public StatusCallbackAdapter(final Host host, final TaskCompletionHelper taskCompletionHelper) {
        this.taskCompletionHelper = taskCompletionHelper;
    }
    
    @Override
    public final void onResult(final Status status, final ResultData resultData) {
        final TaskCompletionHelper taskCompletionHelper = this.taskCompletionHelper;
        ResultDelivery.deliver(status, resultData, taskCompletionHelper);
    }
}
