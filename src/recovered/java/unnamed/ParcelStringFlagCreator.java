/*
 * Rebuilds a ParcelStringFlag from a Parcel by reading field headers until y52.y's end position.
 * Four fields are chosen by the value y52.l gives for each header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelStringFlagCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = y52.y(parcel);
        String firstString = null;
        Boolean flag = null;
        String secondString = null;
        String thirdString = null;
        // Fields not present in the parcel stay null in the resulting object.
        while(parcel.dataPosition() < end) {
            int header = y52.q(parcel);
            switch(y52.l(header)) {
            // Headers for unknown field ids go to y52.x, so unrecognized data does not stop the
            // loop.
            default:
                y52.x(parcel, header);
                break;

            case 2:
                firstString = y52.f(parcel, header);
                break;

            case 3:
                flag = y52.n(parcel, header);
                break;

            case 4:
                secondString = y52.f(parcel, header);
                break;

            case 5:
                thirdString = y52.f(parcel, header);
                break;
            }
        }
        // Runs after the loop with the same end position from y52.y.
        y52.k(parcel, end);
        return new ParcelStringFlag(firstString, flag, secondString, thirdString);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelStringFlag[size];
    }
}
