/*
 * Parcelable record whose writing is delegated to ParcelableWriter, which also serves as its
 * CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRecord2 extends ParcelableBase2 {

    public static final Companion COMPANION = new Companion(null);
    public static final Parcelable.Creator<ParcelableRecord2> CREATOR =
            new ParcelableWriter();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableWriter.write(this, dest, flags);
    }
    /**
     * Holds no state; the ConstructorMarker overload only calls the no-argument constructor, as
     * COMPANION does with null.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(ConstructorMarker $constructor_marker) {
            this();
        }
    }
}
