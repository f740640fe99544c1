/*
 * Rebuilds a u35 from a parcel by reading numbered fields until the data position reaches the end
 * value from y52.y. Fields 2, 3, 4 and 6 are ints and field 5 is a long. Any field that is absent
 * stays 0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SessionInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int y = y52.y(parcel);
        long j = 0;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        while (parcel.dataPosition() < y) {
            int q = y52.q(parcel);
            switch (y52.l(q)) {
                case 2:
                    i2 = y52.s(parcel, q);
                    break;
                case 3:
                    i3 = y52.s(parcel, q);
                    break;
                case 4:
                    i4 = y52.s(parcel, q);
                    break;
                case 5:
                    j = y52.u(parcel, q);
                    break;
                case 6:
                    i = y52.s(parcel, q);
                    break;
                // Field 1 and any number above 6 fall through to y52.x.
                default:
                    y52.x(parcel, q);
                    break;
            }
        }
        y52.k(parcel, y);
        // Arguments follow field numbers 2 through 6, so the int from field 6 comes last.
        return new u35(i2, i3, i4, j, i);
    }

    @Override
    public final Object[] newArray(int i) {
        return new u35[i];
    }
}
