/*
 * Binder interface for asking a remote service for a credential. asInterface returns a
 * same-process implementation when the binder offers one under the service descriptor. Otherwise
 * it wraps the binder in Proxy2. Proxy2.getCredential writes the callbacks and then the request
 * into a parcel obtained from W and hands it to X with the value 1. The order of those writes is
 * what the receiving side reads, so swapping them changes the call.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.identitycredentials.GetCredentialRequest;

public interface IdentityCredentialService extends IInterface {
    void getCredential(lo0 credentialCallbacks, GetCredentialRequest getCredentialRequest);

    public static abstract class Stub extends vt4 implements IdentityCredentialService {
        public static IdentityCredentialService asInterface(IBinder binder) {
            // A null binder gives null, not a proxy.
            if (binder == null) {
                return null;
            }
            // Uses the same descriptor string that Proxy2 passes to ym4, so a local object
            // registered under it is returned directly.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            if (queryLocalInterface instanceof IdentityCredentialService) {
                return (IdentityCredentialService) queryLocalInterface;
            }
            return new Proxy2(binder);
        }

        protected Stub() {
            super(null);
        }

        public static class Proxy2 extends ym4 implements IdentityCredentialService {
            public Proxy2(IBinder binder) {
                super(binder, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            }

            @Override
            public void getCredential(lo0 credentialCallbacks, GetCredentialRequest getCredentialRequest) {
                Parcel parcel = W();
                yy4.c(parcel, credentialCallbacks);
                yy4.b(parcel, getCredentialRequest);
                X(1, parcel);
            }
        }
    }
}
