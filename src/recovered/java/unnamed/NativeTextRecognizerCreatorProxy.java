/*
 * Client-side Binder proxy for the Play services text recognizer creator interface, whose single
 * call returns a handle to a recognizer.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class NativeTextRecognizerCreatorProxy extends RemoteBinderProxy implements RemoteInvoker {

    public NativeTextRecognizerCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator");
    }

    @Override
    public final NativeTextRecognizerProxy invokeRemote(CertData certData, RecognizerOptions options) throws RemoteException {
        // Certificate data is written as a binder interface, then the options as a parcelable; the
        // remote side reads them in that order.
        Parcel parcelCreate = obtainData();
        ParcelWriter.writeInterface(parcelCreate, certData);
        ParcelWriter.writeParcelable(parcelCreate, options);
        Parcel reply = transactAndReadReply(1, parcelCreate);
        IBinder strongBinder = reply.readStrongBinder();
        IInterface localInterface = null;
        // A null binder in the reply yields a null result. The object from queryLocalInterface is
        // reused when it is already a NativeTextRecognizerProxy; otherwise a new proxy wraps the
        // binder.
        if (strongBinder != null) {
            IInterface iInterfaceQueryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.vision.text.internal.client.INativeTextRecognizer");
            if (iInterfaceQueryLocalInterface instanceof NativeTextRecognizerProxy) {
                localInterface = (NativeTextRecognizerProxy) iInterfaceQueryLocalInterface;
            } else {
                localInterface = new NativeTextRecognizerProxy(strongBinder);
            }
        }
        // Recycled once the binder has been read, so the reply must not be read after this point.
        reply.recycle();
        return (NativeTextRecognizerProxy) localInterface;
    }
}
