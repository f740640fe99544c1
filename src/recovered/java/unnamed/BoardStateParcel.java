/*
 * Holds a board snapshot: an array of units, two configs, a title, a weight, a description and an
 * active flag. All of these are final and set once in the constructor. writeToParcel writes each
 * value under its own field id, from 2 through 8, between an opening and a closing object header.
 * CREATOR is the creator that Android uses to rebuild instances.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class BoardStateParcel extends ParcelableBase2 {

    public static final Parcelable.Creator<BoardStateParcel> CREATOR = new BoardStateParcelCreator();

    public final UnitParcel[] units;

    public final ConfigParcel primaryConfig;

    public final ConfigParcel secondaryConfig;

    public final String title;

    public final float weight;

    public final String description;

    public final boolean active;

    public BoardStateParcel(UnitParcel[] units, ConfigParcel primaryConfig, ConfigParcel secondaryConfig,
                            String title, float weight, String description, boolean active) {
        this.units = units;
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.title = title;
        this.weight = weight;
        this.description = description;
        this.active = active;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here is passed to finishObjectHeader after the last field, so
        // every write must fall between the two calls.
        int outStart = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeTypedArray(out, 2, units, flags, false);
        ParcelWriter.writeParcelable(out, 3, primaryConfig, flags, false);
        ParcelWriter.writeParcelable(out, 4, secondaryConfig, flags, false);
        ParcelWriter.writeString(out, 5, title, false);
        ParcelWriter.writeFloat(out, 6, weight);
        ParcelWriter.writeString(out, 7, description, false);
        ParcelWriter.writeBoolean(out, 8, active);
        ParcelWriter.finishObjectHeader(out, outStart);
    }
}
