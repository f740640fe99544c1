/*
 * Rebuilds an AccountResolution from a parcel written as a sequence of tagged fields, reading each
 * field by its id until the object's end offset. Any field absent from the parcel keeps its
 * default: version 0, a null binder and null result, and both flags false.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Gives the offset where this object's data ends; the loop below reads fields only up to
        // it.
        int end = ParcelUtil.validateObjectHeader(parcel);
        int versionCode = 0;
        ConnectionResult connectionResult = null;
        IBinder binder = null;
        boolean secondFlag = false;
        boolean firstFlag = false;

        while(parcel.dataPosition() < end) {
            int header = ParcelUtil.readHeader(parcel);
            int fieldId = ParcelUtil.getFieldId(header);
            // Ids map as follows: 1 is the version, 2 the binder, 3 the connection result, 4
            // firstFlag and 5 secondFlag. If an id repeats, the later value overwrites the earlier
            // one.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                // Unknown ids are skipped using their header, so parcels that
                                // carry extra fields still parse.
                                ParcelUtil.skipUnknownField(parcel, header);
                            } else {
                                secondFlag = ParcelUtil.readBoolean(parcel, header);
                            }
                        } else {
                            firstFlag = ParcelUtil.readBoolean(parcel, header);
                        }
                    } else {
                        connectionResult = (ConnectionResult)ParcelUtil.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    }
                } else {
                    binder = ParcelUtil.readIBinder(parcel, header);
                }
            } else {
                versionCode = ParcelUtil.readInt(parcel, header);
            }
        }

        // Checks that reading finished exactly at the object's end offset.
        ParcelUtil.ensureAtEnd(parcel, end);
        // firstFlag comes from field 4 and secondFlag from field 5, and they are passed in that
        // order.
        return new AccountResolution(versionCode, binder, connectionResult, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResolution[size];
    }
}
