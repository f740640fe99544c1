/*
 * Android binder-style callback that receives a Status together with its payload.
 */
package unnamed;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback 
    extends IInterface {
  public abstract void onStatusResult(Status status, StatusPayload data);
}
