/*
 * Rebuilds an ls1 from a Parcel by reading tagged fields until the end position that y52.y
 * returns, then passes all thirteen values to the ls1 constructor. Each field id from 2 through 14
 * maps to one local, and the read used (nested parcelable, list, byte array, boxed number, string
 * or ResultReceiver) is chosen per id. Ids may arrive in any order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.ArrayList;

public final class LogEventCreator implements Parcelable.Creator {

    // == Public Methods ==============================================================================================

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = y52.y(parcel);
        // Every local starts null, so an id absent from the parcel reaches ls1 as null, including
        // the boxed Double and Integer.
        os1 first = null;
        qs1 second = null;
        byte[] bytes = null;
        ArrayList items = null;
        Double doubleValue = null;
        ArrayList otherItems = null;
        q9 third = null;
        Integer integerValue = null;
        rp2 fourth = null;
        String text = null;
        i9 fifth = null;
        String otherText = null;
        ResultReceiver resultReceiver = null;

        // The loop stops once dataPosition reaches end; the header read and the per-field reads
        // inside are what move the position forward.
        while (parcel.dataPosition() < end) {
            int header = y52.q(parcel);

            // The switch keys on y52.l(header); if an id repeats, the later value overwrites the
            // earlier one, so two id 11 fields leave text holding the second string.
            switch (y52.l(header)) {
                case 2:
                    first = (os1) y52.e(parcel, header, os1.CREATOR);
                    break;
                case 3:
                    second = (qs1) y52.e(parcel, header, qs1.CREATOR);
                    break;
                case 4:
                    bytes = y52.b(parcel, header);
                    break;
                case 5:
                    items = y52.j(parcel, header, ns1.CREATOR);
                    break;
                case 6:
                    doubleValue = y52.o(parcel, header);
                    break;
                case 7:
                    otherItems = y52.j(parcel, header, ms1.CREATOR);
                    break;
                case 8:
                    third = (q9) y52.e(parcel, header, q9.CREATOR);
                    break;
                case 9:
                    integerValue = y52.t(parcel, header);
                    break;
                case 10:
                    fourth = (rp2) y52.e(parcel, header, rp2.CREATOR);
                    break;
                case 11:
                    text = y52.f(parcel, header);
                    break;
                case 12:
                    fifth = (i9) y52.e(parcel, header, i9.CREATOR);
                    break;
                case 13:
                    otherText = y52.f(parcel, header);
                    break;
                case 14:
                    resultReceiver = (ResultReceiver) y52.e(parcel, header, ResultReceiver.CREATOR);
                    break;
                default:
                    // Ids outside 2 to 14, including 1, go to y52.x and are not stored, so no
                    // constructor argument changes for them.
                    y52.x(parcel, header);
            }
        }

        y52.k(parcel, end);
        return new ls1(first, second, bytes, items, doubleValue, otherItems, third, integerValue, fourth, text, fifth, otherText, resultReceiver);
    }

    @Override
    public final Object[] newArray(int i) {
        // Allocates an ls1 array of the requested length, matching the type createFromParcel
        // returns.
        return new ls1[i];
    }
}
