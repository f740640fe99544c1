/*
 * Rebuilds a LongValueParcel by reading tagged fields until the object's end position; field 1
 * supplies the long value, and if it is absent the value stays 0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class LongValueParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int headerPos = ParcelUtil.beginObject(parcel);
        long value = 0L;

        while (parcel.dataPosition() < headerPos) {
            int header = ParcelUtil.readTag(parcel);
            switch (ParcelUtil.getFieldNumber(header)) {
            case 1:
                value = ParcelUtil.readLong(parcel, header);
                break;

            // Unknown field numbers are skipped so later fields still parse.
            default:
                ParcelUtil.skipField(parcel, header);
            }
        }

        ParcelUtil.endObject(parcel, headerPos);
        return new LongValueParcel(value);
    }

    @Override
    public final Object[] newArray(int parcelSize) {
        // Returns an empty typed array of the requested length.
        return new LongValueParcel[parcelSize];
    }
}
