/*
 * Badge entry with a name, an optional label and an icon resource id that can be sent through a
 * Parcel. Its getters return the stored values and ignore the Context argument.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ParcelableBadgeEntry extends BadgeEntryBase {
    public static final Parcelable.Creator<ParcelableBadgeEntry> CREATOR = new Parcelable.Creator<ParcelableBadgeEntry>() {
        @Override
        public ParcelableBadgeEntry createFromParcel(Parcel parcel) {
            return new ParcelableBadgeEntry(parcel);
        }

        @Override
        public ParcelableBadgeEntry[] newArray(int size) {
            return new ParcelableBadgeEntry[size];
        }
    };

    /**
     * Reads name, label and icon id in that order; a null name string makes requireNonNull throw
     * NullPointerException, while a null label is kept.
     */
    public ParcelableBadgeEntry(Parcel in) {
        this((String) Objects.requireNonNull(in.readString()), in.readString(), in.readInt());
    }

    /**
     * Creates an entry with no label, so getLabel returns null.
     */
    public ParcelableBadgeEntry(String name, int iconRes) {
        this(name, null, iconRes);
    }

    public ParcelableBadgeEntry(String name, String label, int iconRes) {
        this.name = name;
        this.label = label;
        this.iconRes = iconRes;
    }

    @Override
    public String getLabel(Context context) {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getIconRes(Context context) {
        return iconRes;
    }

    public final String name;
    public final String label;
    public final int iconRes;

    /**
     * The superclass writes its data first, then name, label and icon id follow.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(name);
        out.writeString(label);
        out.writeInt(iconRes);
    }
}
