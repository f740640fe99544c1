/*
 * Base for a Binder service that is also its own interface: the constructor registers it under a
 * descriptor, and incoming transactions are checked and then routed to the subclass's
 * dispatchTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AidlStub extends Binder implements IInterface {
	/**
	 * Registering itself as the local interface lets same-process callers that query this
	 * descriptor get this object directly.
	 */
	public AidlStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Codes above the user range go to Binder's own handling first and reach the subclass only
		// if Binder declines them; user codes must carry a matching interface token, or
		// enforceInterface throws before dispatch.
		if(code > LAST_CALL_TRANSACTION) {
			if(super.onTransact(code, data, reply, flags)) {
				return true;
			}
		} else {
			data.enforceInterface(getInterfaceDescriptor());
		}
		return dispatchTransaction(code, data, reply, flags);
	}
}
