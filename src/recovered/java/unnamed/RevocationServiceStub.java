/*
 * Binder stub for the revocation service interface: transaction code 1 calls onStarted, code 2
 * calls onStopped, and any other code returns false as unhandled. The parcels are not read.
 */
package unnamed;

import android.os.Parcel;

public abstract class RevocationServiceStub extends BinderStub implements StateListener {
    public RevocationServiceStub() {
        super("com.google.android.gms.auth.api.signin.internal.IRevocationService");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 1) {
            if (i != 2) {
                return false;
            }
            onStopped();
        } else {
            onStarted();
        }
        return true;
    }
}
