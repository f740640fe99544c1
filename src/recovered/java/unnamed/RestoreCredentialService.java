/*
 * Binder interface with a single call, restoreCredential. Stub.asInterface returns a same-process
 * implementation when the binder offers one, and otherwise wraps the binder in Proxy2. Proxy2
 * writes the request and callback into a Parcel and sends them as one transaction.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface RestoreCredentialService extends IInterface {
    void restoreCredential(pi0 request, io0 callback);

    abstract class Stub extends qt4 implements RestoreCredentialService {

        public static RestoreCredentialService asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            // This descriptor must equal the one Proxy2 passes to its superclass, or the local
            // lookup and the remote side will not match.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(
                    "com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService");
            if (queryLocalInterface instanceof RestoreCredentialService) {
                return (RestoreCredentialService) queryLocalInterface;
            }
            return new Proxy2(iBinder);
        }

        public static class Proxy2 extends tm4 implements RestoreCredentialService {

            public Proxy2(IBinder iBinder) {
                super(iBinder,
                        "com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService");
            }

            @Override
            public void restoreCredential(pi0 request, io0 callback) {
                Parcel parcel = W();
                nz4.b(parcel, request);
                nz4.c(parcel, callback);
                // The request is written with nz4.b before the callback with nz4.c; the receiver
                // must read them in that order under transaction code 2.
                X(2, parcel);
            }
        }

        protected Stub() {
            super(null);
        }
    }
}
