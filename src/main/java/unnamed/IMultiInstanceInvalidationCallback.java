/*
 * Binder interface through which another process is told which tables were invalidated. Stub is
 * the receiving side: asInterface returns the local object when the binder is in this process,
 * otherwise a Proxy2 that marshals calls. Stub.onTransact unpacks transaction code 1 into
 * onInvalidated. Both sides must use the same descriptor string and code 1. Proxy2 sends the call
 * one-way with no reply parcel.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {
    void onInvalidated(String[] tables) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface return this object for in-process
            // callers.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static IMultiInstanceInvalidationCallback asInterface(IBinder bb) {
            if (bb == null) {
                return null;
            }
            IInterface iin = ((IBinder) bb).queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            // A binder from another process, or one of another type, is wrapped in a proxy.
            if (iin == null || !(iin instanceof IMultiInstanceInvalidationCallback)) {
                return new Proxy2(bb);
            }
            return (IMultiInstanceInvalidationCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Calls in the user code range must carry the interface token; enforceInterface throws
            // if the header does not match the descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            // This is IBinder.INTERFACE_TRANSACTION, which is answered with the descriptor.
            if (code == 1598968902) {
                reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Reads the string array in the form Proxy2 wrote it: token first, then the array.
                onInvalidated(data.createStringArray());
                return true;
            }
        }

        public static class Proxy2 implements IMultiInstanceInvalidationCallback {
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // unnamed.IMultiInstanceInvalidationCallback
            public void onInvalidated(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(tables);
                    // Flag 1 is FLAG_ONEWAY, so transact returns without waiting and no reply is
                    // read.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
