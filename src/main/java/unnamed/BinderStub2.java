/*
 * Base class for binder services that handle their own transactions. The constructor registers the
 * object under its descriptor. onTransact checks the caller's interface token on user-range codes,
 * lets the framework try higher codes first, and sends the rest to the subclass's
 * dispatchTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub2 extends Binder implements IInterface {
    public BinderStub2(String descriptor) {
        super();
        // With this registration, queryLocalInterface returns this object for the same descriptor,
        // so callers in the same process use it directly without parceling.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to the framework first.
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the caller's interface token differs
            // from this descriptor, so a mismatched call never reaches dispatchTransaction.
            data.enforceInterface(getInterfaceDescriptor());
        }

        // A framework-range code that the superclass did not handle also ends up here, as does
        // every user-range code that passed the token check.
        return dispatchTransaction(code, data, reply, flags);
    }
}
