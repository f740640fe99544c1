/*
 * Dispatches incoming Parcel transactions under the interface name passed to the superclass: code
 * 1 writes a no-exception header, then the object from c() via vy4.c; code 2 writes the int from
 * a(); any other code returns false.
 */
package unnamed;

import android.os.Parcel;

public abstract class CertDataStub extends st4 implements co4 {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final boolean W(int transactionId, Parcel request, Parcel response, int flags) {
        switch (transactionId) {
            case 1:
                ro0 certData = c();
                response.writeNoException();
                vy4.c(response, certData);
                break;

            case 2:
                int version = a();
                response.writeNoException();
                response.writeInt(version);
                break;

            default:
                return false;
        }
        return true;
    }
}
