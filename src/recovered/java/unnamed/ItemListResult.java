/*
 * Parcelable result holding an int code and a list of items. writeToParcel writes the code as
 * field 1 and the list as field 2, between z52.a's header and z52.b's closing call; CREATOR is a
 * b63.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ItemListResult extends e0 {
    public static final Parcelable.Creator<ItemListResult> CREATOR = new b63();
    public final int resultCode;
    public List items;

    public ItemListResult(int resultCode, List items) {
        this.resultCode = resultCode;
        this.items = items;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public final List getItems() {
        return this.items;
    }

    /**
     * The list is created only here, so items may still be null for a result built with a null
     * list.
     */
    public final void addItem(g71 item) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.items.add(item);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = z52.a(parcel);
        z52.k(parcel, 1, this.resultCode);
        z52.u(parcel, 2, this.items, false);
        z52.b(parcel, header);
    }
}
