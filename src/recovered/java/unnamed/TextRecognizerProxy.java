/*
 * Binder proxy for the ITextRecognizer descriptor; each method sends a numbered transaction: 1 for
 * start, 2 for stop and 3 for recognize, whose reply is read back.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public final class TextRecognizerProxy extends cn4 implements IInterface {
    public TextRecognizerProxy(IBinder iBinder) {
        super(iBinder, "com.google.mlkit.vision.text.aidls.ITextRecognizer");
    }

    public final PluginGroup recognize(CertData certData, ParcelableRecord record) throws RemoteException {
        Parcel parcelW = W();
        az4.b(parcelW, certData);
        az4.a(parcelW, record);
        Parcel parcelX = X(3, parcelW);
        Parcelable.Creator<PluginGroup> creator = PluginGroup.CREATOR;
        // The reply begins with an int flag: 0 yields null; otherwise a PluginGroup is read from
        // the rest of the parcel, which is recycled in both cases.
        PluginGroup pluginGroup = parcelX.readInt() == 0 ? null : creator.createFromParcel(parcelX);
        parcelX.recycle();
        return pluginGroup;
    }

    public final void start() throws RemoteException {
        Y(1, W());
    }

    public final void stop() throws RemoteException {
        Y(2, W());
    }
}
