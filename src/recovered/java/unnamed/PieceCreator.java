/*
 * Parcelable creator for ParcelableData. Reading skips every field inside the object header and
 * always returns a fresh empty instance. Writing emits only an empty object header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PieceCreator implements Parcelable.Creator<ParcelableData> {
    @Override
    public final ParcelableData createFromParcel(Parcel parcel) {
        int position = ParcelUtil.readObjectHeader(parcel);
        // The position marks the end of the object; each field is read and skipped until that
        // point is reached.
        while (parcel.dataPosition() < position) {
            int header = ParcelUtil.readHeader(parcel);
            ParcelUtil.getFieldId(header);
            ParcelUtil.skipField(parcel, header);
        }
        // Checks that reading stopped exactly at the end of the object.
        ParcelUtil.ensureAtEnd(parcel, position);
        return new ParcelableData();
    }

    @Override
    public final ParcelableData[] newArray(int size) {
        return new ParcelableData[size];
    }

    public static void writeToParcel(ParcelableData piece,
                                     Parcel parcel, int footlength) {
        int data = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.finishObjectHeader(parcel, data);
    }
}
