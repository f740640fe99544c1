/*
 * Carries four ints and a millisecond timestamp across a Parcel as numbered fields inside one
 * header block.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableRecord> CREATOR = new ParcelableRecordCreator();
    public final int count;
    public final int state;
    public final int type;
    public final long timestampMillis;
    public final int versionCode;

    public ParcelableRecord(int versionCode, int type, int count, int state, long timestampMillis) {
        this.versionCode = versionCode;
        this.type = type;
        this.count = count;
        this.state = state;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The header start is kept so that finishHeader can close the block after all fields are
        // written.
        int beginHeader = ParcelWriter.beginHeader(parcel);
        // Field ids 1 to 5 are the keys in the parcel, so the reader must use the same ids and
        // types, with id 5 read as a long.
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeInt(parcel, 2, this.type);
        ParcelWriter.writeInt(parcel, 3, this.count);
        ParcelWriter.writeInt(parcel, 4, this.state);
        ParcelWriter.writeLong(parcel, 5, this.timestampMillis);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
