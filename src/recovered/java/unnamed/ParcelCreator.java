/*
 * Rebuilds a ParsedParcel by validating the object header to get its end offset, then reading
 * tagged fields until that offset: field 2 is the first int, 3 the string, 4 the second int, and
 * any other field is skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<ParsedParcel> {
    @Override
    public final ParsedParcel createFromParcel(Parcel parcel) {
        int end = ParcelUtil.validateObjectHeader(parcel);
        int secondValue = 0;
        String text = null;
        int firstValue = 0;

        // Fields may arrive in any order, and missing ones keep their defaults; for example, a
        // parcel with only field 3 yields ParsedParcel(0, text, 0).
        while (parcel.dataPosition() < end) {
            int header = ParcelUtil.readHeader(parcel);
            switch (ParcelUtil.getFieldId(header)) {
                case 2 ->
                        firstValue = ParcelUtil.readInt(parcel, header);
                case 3 ->
                        text = ParcelUtil.createString(parcel, header);
                case 4 ->
                        secondValue = ParcelUtil.readInt(parcel, header);
                default ->
                        ParcelUtil.skipUnknownField(parcel, header);
            }
        }

        // Confirms that reading stopped exactly at the end offset from the header.
        ParcelUtil.ensureAtEnd(parcel, end);
        return new ParsedParcel(firstValue, text, secondValue);
    }

    @Override
    public final ParsedParcel[] newArray(int size) {
        return new ParsedParcel[size];
    }
}
