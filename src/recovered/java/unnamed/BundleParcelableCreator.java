/*
 * Reads and writes a BundleHolder as a parcel object whose only known field, id 1, holds a Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelableCreator implements Parcelable.Creator<BundleHolder> {
    @Override // android.os.Parcelable.Creator
    public BundleHolder createFromParcel(Parcel parcel) {
        // The returned header serves as the end position of this object's data; fields are read
        // until the parcel position reaches it.
        int header = ParcelUtil.readHeader(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < header) {
            int fieldHeader = ParcelUtil.readFieldHeader(parcel);
            // Other field ids are skipped. If field 1 appears twice the last one wins, and if it
            // is absent the holder gets a null bundle.
            if (ParcelUtil.getFieldId(fieldHeader) != 1) {
                ParcelUtil.skipUnknownField(parcel, fieldHeader);
            } else {
                bundle = ParcelUtil.readBundle(parcel, fieldHeader);
            }
        }
        // Moves the parcel to the object's end so that the next read starts after it.
        ParcelUtil.skipToEnd(parcel, header);
        return new BundleHolder(bundle);
    }

    @Override // android.os.Parcelable.Creator
    public BundleHolder[] newArray(int i) {
        return new BundleHolder[i];
    }

    public static void writeToParcel(BundleHolder bundleHolder, Parcel parcel, int i) {
        int objectHeader = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeBundle(parcel, 1, bundleHolder.getBundle(), false);
        // Has to follow the field writes so that the header opened above covers them.
        ParcelWriter.finishObjectHeader(parcel, objectHeader);
    }
}
