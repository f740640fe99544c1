/*
 * Forwards each received status and result to ck2.a, together with the completion helper stored at
 * construction.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class StatusResultCallback extends bg4 {
    public final TaskCompletionHelper taskSource;

    public StatusResultCallback(jh3 marker, TaskCompletionHelper taskCompletionSource) {
        this.taskSource = taskCompletionSource;
    }

    @Override
    public final void E(Status status, d62 result) {
        ck2.a(status, result, this.taskSource);
    }
}
