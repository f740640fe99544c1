/*
 * Proxy over an IBinder, built with a fixed interface descriptor string, that turns two methods
 * into calls through cn4.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class oj5 extends cn4 implements IInterface {
    public oj5(IBinder binder) {
        super(binder, "com.google.android.gms.vision.text.internal.client.INativeTextRecognizer");
    }

    public final void Z() throws RemoteException {
        // Passes 2 and a fresh parcel from W() to Y; no reply is read.
        Y(2, W());
    }

    public final wx5[] a0(ro0 wrapper, u35 options) throws RemoteException {
        Parcel data = W();
        az4.b(data, wrapper);
        az4.a(data, options);
        // wrapper and options are written by az4 into the parcel, 1 and the parcel go to X, and
        // the reply is read as a wx5 array through wx5.CREATOR before being recycled.
        Parcel reply = X(1, data);
        wx5[] results = reply.createTypedArray(wx5.CREATOR);
        reply.recycle();
        return results;
    }
}
