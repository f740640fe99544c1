/*
 * Parcelable value holding a config, two flags, two int arrays and a count, with CREATOR for
 * recreating instances. The constructor stores the arrays as given, so code sharing them sees
 * later changes. writeToParcel passes each getter value to ParcelWriter with indexes 1 to 6. These
 * writes are bracketed by the int returned from its first call, which is passed to its last call.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class PlacementInfo extends ParcelableBase2 {
    /**
     * The Android parcel framework recreates instances through this public static CREATOR field.
     */
    public static final Parcelable.Creator<PlacementInfo> CREATOR = new PlacementInfoCreator();

    public final ParcelableMeta config;

    public final boolean primary;

    public final boolean secondary;

    public final int[] primaryIds;

    public final int count;

    public final int[] secondaryIds;

    public PlacementInfo(
            ParcelableMeta config,
            boolean primary,
            boolean secondary,
            int[] primaryIds,
            int count,
            int[] secondaryIds
            ) {
        this.config = config;
        this.primary = primary;
        this.secondary = secondary;
        this.primaryIds = primaryIds;
        this.count = count;
        this.secondaryIds = secondaryIds;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public final ParcelableMeta getConfig() {
        return config;
    }

    public int getCount() {
        return count;
    }

    public int[] getPrimaryIds() {
        return primaryIds;
    }

    public int[] getSecondaryIds() {
        return secondaryIds;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The int from this call is kept for the closing call, so every field write must stay
        // between the two calls.
        int nativeCookie = ParcelWriter.a(dest);
        ParcelWriter.o(dest, 1, getConfig(), flags, false);
        ParcelWriter.c(dest, 2, isPrimary());
        ParcelWriter.c(dest, 3, isSecondary());
        ParcelWriter.l(dest, 4, getPrimaryIds(), false);
        ParcelWriter.k(dest, 5, getCount());
        ParcelWriter.l(dest, 6, getSecondaryIds(), false);
        ParcelWriter.b(dest, nativeCookie);
    }
}
