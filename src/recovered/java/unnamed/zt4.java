/*
 * Rebuilds an rn from a Parcel written as tagged fields. y52.y gives the end position, and each
 * header read by y52.q is dispatched on the field number from y52.l. Fields 1 and 2 are ints, 3 is
 * a PendingIntent and 4 is a string. Unknown fields are skipped with y52.x, so parsing continues
 * past them.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class zt4 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = y52.y(parcel);
        // A field missing from the parcel keeps its default here: 0 for the ints and null for the
        // intent and string.
        int mCode = 0;
        int code = 0;

        PendingIntent mResolutionIntent = null;
        String mDescription = null;
        while (parcel.dataPosition() < end) {
            int readHeader = y52.q(parcel);
            int fieldId = y52.l(readHeader);
            switch (fieldId) {
                case 1:
                    mCode = y52.s(parcel, readHeader);
                    break;
                case 2:
                    code = y52.s(parcel, readHeader);
                    break;
                case 3:
                    mResolutionIntent = (PendingIntent) y52
                        .e(parcel, readHeader, PendingIntent.CREATOR);
                    break;
                case 4:
                    mDescription = y52.f(parcel, readHeader);
                    break;
                default:
                    y52.x(parcel, readHeader);
                    break;
            }
        }
        // After the loop, y52.k receives the end position.
        y52.k(parcel, end);
        return new rn(mCode, code, mResolutionIntent, mDescription);
    }

    @Override
    public final Object[] newArray(int size) {
        return new rn[size];
    }
}
