/*
 * Carries four int values and one long value and writes them into a Parcel as one header-framed
 * block of numbered fields. CREATOR is the Parcelable creator that the platform uses on the
 * reading side.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProgressRecord extends ParcelableBase2 {
    public static final Parcelable.Creator<ProgressRecord> CREATOR = new ParcelCreator();
    public final int flags;
    public final int level;
    public final int rank;
    public final int score;
    public final long durationMillis;

    public ProgressRecord(int flags, int level, int rank, int score, long durationMillis) {
        this.flags = flags;
        this.level = level;
        this.rank = rank;
        this.score = score;
        this.durationMillis = durationMillis;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginHeader returns the start position that finishHeader needs to close the block, so
        // every field write must sit between these two calls.
        int start = ParcelWriter.beginHeader(parcel);
        // A reader matches values by the ids 1 to 5, so renumbering them breaks reading.
        // this.flags is required because the flags parameter shadows the field.
        ParcelWriter.writeInt(parcel, 1, this.flags);
        ParcelWriter.writeInt(parcel, 2, this.level);
        ParcelWriter.writeInt(parcel, 3, this.rank);
        ParcelWriter.writeInt(parcel, 4, this.score);
        ParcelWriter.writeLong(parcel, 5, this.durationMillis);
        ParcelWriter.finishHeader(parcel, start);
    }

    public final int getLevel() {
        return this.level;
    }

    public final long getDurationMillis() {
        return this.durationMillis;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final int getScore() {
        return this.score;
    }
}
