/*
 * Rebuilds an at4 from a Parcel, keeping only the string stored under field id 1 and passing it,
 * or null when it is absent, to at4.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringValueCreator implements Parcelable.Creator {

    // == Public Methods ==============================================================================================

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = y52.y(parcel);
        String str = null;

        while (parcel.dataPosition() < end) {
            int header = y52.q(parcel);

            // Every other id goes to y52.x; if id 1 appears twice, the later string replaces the
            // earlier one.
            if (y52.l(header) != 1) {
                y52.x(parcel, header);
            } else {
                str = y52.f(parcel, header);
            }
        }

        y52.k(parcel, end);

        return new at4(str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new at4[i];
    }
}
