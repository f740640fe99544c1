/*
 * Rebuilds a ParcelData from a Parcel written as tagged fields. validateObjectHeader gives the end
 * position, then each field header is read and dispatched on its field id until that position is
 * reached. Ids 2 to 9 fill the matching constructor arguments, and any field absent from the
 * parcel stays null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtil.validateObjectHeader(parcel);
        String stringValue = null;
        byte[] byteArray = null;
        byte[][] byteArrays4 = null;
        byte[][] byteArrays5 = null;
        byte[][] byteArrays6 = null;
        byte[][] byteArrays7 = null;
        int[] intArray = null;
        byte[][] byteArrays9 = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelUtil.readHeader(parcel);
            // A repeated id overwrites the earlier value, so the last occurrence wins; unknown ids
            // are skipped so extra fields don't stop the read.
            switch (ParcelUtil.getFieldId(header)) {
                case 2:
                    stringValue = ParcelUtil.createString(parcel, header);
                    break;
                case 3:
                    byteArray = ParcelUtil.createByteArray(parcel, header);
                    break;
                case 4:
                    byteArrays4 = ParcelUtil.createByteArrayArray(parcel, header);
                    break;
                case 5:
                    byteArrays5 = ParcelUtil.createByteArrayArray(parcel, header);
                    break;
                case 6:
                    byteArrays6 = ParcelUtil.createByteArrayArray(parcel, header);
                    break;
                case 7:
                    byteArrays7 = ParcelUtil.createByteArrayArray(parcel, header);
                    break;
                case 8:
                    intArray = ParcelUtil.createIntArray(parcel, header);
                    break;
                case 9:
                    byteArrays9 = ParcelUtil.createByteArrayArray(parcel, header);
                    break;
                default:
                    ParcelUtil.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelUtil.ensureAtEnd(parcel, end);
        return new ParcelData(stringValue, byteArray, byteArrays4, byteArrays5, byteArrays6, byteArrays7, intArray,
                byteArrays9);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns an array of nulls of the requested length, typed as ParcelData.
        return new ParcelData[size];
    }
}
