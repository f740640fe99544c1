/*
 * Reads and writes an el1 that holds one PendingIntent, using numbered fields in a parcel.
 * createFromParcel reads headers until the end position, takes field 1 as a PendingIntent and
 * skips any other field, then calls y52.k with the end. If field 1 is absent, the el1 gets a null
 * PendingIntent. write stores result.c() as field 1.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class PendingIntentResultCreator implements Parcelable.Creator<el1> {
    @Override
    public el1[] newArray(int size) {
        return new el1[size];
    }

    @Override
    public el1 createFromParcel(Parcel parcel) {
        int end = y52.y(parcel);
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = y52.q(parcel);
            if (y52.l(header) != 1) {
                y52.x(parcel, header);
            } else {
                pendingIntent = (PendingIntent) y52.e(parcel, header, PendingIntent.CREATOR);
            }
        }
        y52.k(parcel, end);
        return new el1(pendingIntent);
    }

    public static void write(el1 result, Parcel parcel, int flags) {
        int header = z52.a(parcel);
        z52.o(parcel, 1, result.c(), flags, false);
        z52.b(parcel, header);
    }
}
