/*
 * Proxy for a remote binder interface. requestInstall writes a callback, a request and a listener
 * into one parcel, in that order, and passes it to X with code 2.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class ModuleInstallClient extends x53 implements IInterface {
    public ModuleInstallClient(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
    }

    public final void requestInstall(g83 callback, k5 request, v83 listener) {
        Parcel parcel = W();
        j73.d(parcel, callback);
        j73.c(parcel, request);
        j73.d(parcel, listener);
        X(2, parcel);
    }
}
