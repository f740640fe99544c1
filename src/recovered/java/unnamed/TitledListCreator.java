package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

// 从 Parcel 读取字段 1 的字符串和字段 2 的列表
public final class TitledListCreator implements Parcelable.Creator {

    /**
     * Rebuilds an xf6 from a field-tagged parcel.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = y52.y(in);
        String title = null;
        ArrayList items = null;
        // Reads tagged fields up to the end offset taken from the header; unknown field numbers
        // are skipped, a repeated field keeps its last value, and a missing one stays null.
        while (in.dataPosition() < end) {
            int tag = y52.q(in);
            switch (y52.l(tag)) {
                case 1: title = y52.f(in, tag); break;
                case 2: items = y52.j(in, tag, kf6.CREATOR); break;
                default: y52.x(in, tag); break;
            }
        }
        y52.k(in, end);
        return new xf6(title, items);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array of the given size, with every slot null.
        return new xf6[size];
    }
}
