/*
 * Rebuilds an ItemListResult from a header-delimited parcel of tagged fields. Field 1 is an int
 * and field 2 is a typed list of PartItem, and unknown field ids are skipped so that extra fields
 * do not stop parsing.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class BundleResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtil.readHeader(parcel);
        // A field that is absent from the parcel keeps its default here: 0 for the int and null
        // for the list.
        int value = 0;
        ArrayList items = null;

        while(parcel.dataPosition() < end) {
            int fieldHeader = ParcelUtil.readFieldHeader(parcel);
            switch(ParcelUtil.getFieldId(fieldHeader)) {
                case 1:
                    value = ParcelUtil.readInt(parcel, fieldHeader);
                    break;
                case 2:
                    items = ParcelUtil.readTypedList(parcel, fieldHeader, PartItem.CREATOR);
                    break;
                default:
                    ParcelUtil.skipUnknownField(parcel, fieldHeader);
            }
        }

        ParcelUtil.finishHeader(parcel, end);
        return new ItemListResult(value, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemListResult[size];
    }
}
