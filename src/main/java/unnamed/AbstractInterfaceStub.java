package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Java Binder stub for `IXxx`-interfaces.
 */
public abstract class AbstractInterfaceStub extends Binder implements IInterface {

  public AbstractInterfaceStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  /**
   * Dispatch a Java Binder transaction.
   * @see Binder#onTransact(int, Parcel, Parcel, int)
   */
  public boolean dispatchTransaction(
      int code,
      Parcel data,
      Parcel reply,
      int flags) {
    // Unimplemented by default.
    return false;
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(
      int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes above 0x00FFFFFF are offered to the base Binder first; all other
    // codes must carry this stub's interface token.
    if (code > 0x00FFFFFF) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    return dispatchTransaction(code, data, reply, flags);
  }
}
