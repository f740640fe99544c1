/*
 * Rebuilds a k94 from a parcel by reading numbered fields until the data position reaches the end
 * value from y52.y. Each field number selects one slot, and a field that never appears stays null.
 * The five values are then passed to the k94 constructor in field-number order.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class PlaceCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int y = y52.y(parcel);
        Rect rect = null;
        ArrayList arrayList = null;
        ArrayList arrayList2 = null;
        String str = null;
        String str2 = null;
        while (parcel.dataPosition() < y) {
            int q = y52.q(parcel);
            // Field numbers map to slots: 1 and 4 are strings, 2 is a Rect, 3 is a list of Points,
            // and 5 is a list built with o94.CREATOR.
            switch (y52.l(q)) {
                case 1:
                    str2 = y52.f(parcel, q);
                    break;
                case 2:
                    rect = (Rect) y52.e(parcel, q, Rect.CREATOR);
                    break;
                case 3:
                    arrayList2 = y52.j(parcel, q, Point.CREATOR);
                    break;
                case 4:
                    str = y52.f(parcel, q);
                    break;
                case 5:
                    arrayList = y52.j(parcel, q, o94.CREATOR);
                    break;
                default:
                    // Field numbers outside 1 to 5 go to y52.x instead of failing the read.
                    y52.x(parcel, q);
                    break;
            }
        }
        y52.k(parcel, y);
        // Constructor order matches field numbers 1 through 5, so str2 comes before str.
        return new k94(str2, rect, arrayList2, str, arrayList);
    }

    @Override
    public final Object[] newArray(int i) {
        return new k94[i];
    }
}
