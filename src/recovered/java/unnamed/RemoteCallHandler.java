/*
 * Base for a remote API call that carries a status code. Subclasses execute against ApiClientImpl,
 * which may throw DeadObjectException, and report the outcome through onResult, onFailure and
 * onCallFinished.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class RemoteCallHandler {
    public final int statusCode;

    public RemoteCallHandler(int i) {
        this.statusCode = i;
    }

    public abstract void doExecute(ApiClientImpl apiClientImpl) throws DeadObjectException;

    public abstract void onCallFinished(TaskSource taskSource, boolean flag);

    public abstract void onFailure(Exception exc);

    public abstract void onResult(Status status);

    /**
     * Wraps a remote failure as status code 19, with the exception's simple class name and message
     * as the text.
     */
    public static Status toStatus(RemoteException remoteException) {
        StringBuilder sb = new StringBuilder();
        sb.append(remoteException.getClass().getSimpleName());
        sb.append(": ");
        sb.append(remoteException.getLocalizedMessage());
        return new Status(19, sb.toString());
    }
}
