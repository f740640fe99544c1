/*
 * Proxy for the remote binder interface named in the constructor. Both calls write the same four
 * arguments and differ only in the code passed to W: 2 or 3.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderClient extends vm4 implements IInterface {
    public DynamiteLoaderClient(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
    }

    public final ro0 loadModule(ro0 wrapper, String str, int i, ro0 wrapper2) throws RemoteException {
        Parcel newRequestParcel = X();
        // Parcel contents are positional, so reordering these writes changes what each slot holds.
        vy4.c(newRequestParcel, wrapper);
        newRequestParcel.writeString(str);
        newRequestParcel.writeInt(i);
        vy4.c(newRequestParcel, wrapper2);
        Parcel transact = W(2, newRequestParcel);
        ro0 result = ro0.a.X(transact.readStrongBinder());
        // The reply parcel is recycled only after the strong binder has been read, because a
        // recycled parcel must not be read again.
        transact.recycle();
        return result;
    }

    /**
     * Same argument layout as loadModule, but with code 3.
     */
    public final ro0 createModuleContext(ro0 wrapper, String str, int i, ro0 wrapper2) throws RemoteException {
        Parcel newRequestParcel = X();
        vy4.c(newRequestParcel, wrapper);
        newRequestParcel.writeString(str);
        newRequestParcel.writeInt(i);
        vy4.c(newRequestParcel, wrapper2);
        Parcel transact = W(3, newRequestParcel);
        ro0 result = ro0.a.X(transact.readStrongBinder());
        transact.recycle();
        return result;
    }
}
