/*
 * Parcelable holder for two string id lists, an ImageInfo array, a version, a description and
 * lists of tags, items and extras. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them, so a field added to one must be added at the same position in the
 * other.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelableSnapshot implements Parcelable {

    public static final Parcelable.Creator<ParcelableSnapshot> CREATOR = new Parcelable.Creator<ParcelableSnapshot>() {

        @Override
        public ParcelableSnapshot createFromParcel(Parcel parcel) {
            return new ParcelableSnapshot(parcel);
        }

        @Override
        public ParcelableSnapshot[] newArray(int i) {
            return new ParcelableSnapshot[i];
        }
    };

    public ArrayList pendingIds;
    public ArrayList failedIds;
    public ImageInfo[] images;
    public int version;
    public String description = null;
    /**
     * With the no-argument constructor, tags and items start empty and description null; the other
     * fields start null.
     */
    public ArrayList tags = new ArrayList();
    public ArrayList items = new ArrayList();
    public ArrayList extras;

    public ParcelableSnapshot() {
    }

    /**
     * Null lists and arrays written by writeToParcel come back as null here, not as empty
     * collections; items are rebuilt with ItemInfo.CREATOR and extras with Extras.Extra.CREATOR.
     */
    public ParcelableSnapshot(Parcel parcel) {
        this.pendingIds = parcel.createStringArrayList();
        this.failedIds = parcel.createStringArrayList();
        this.images = (ImageInfo[]) parcel.createTypedArray(ImageInfo.CREATOR);
        this.version = parcel.readInt();
        this.description = parcel.readString();
        this.tags = parcel.createStringArrayList();
        this.items = parcel.createTypedArrayList(ItemInfo.CREATOR);
        this.extras = parcel.createTypedArrayList(Extras.Extra.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.pendingIds);
        parcel.writeStringList(this.failedIds);
        parcel.writeTypedArray(this.images, i);
        parcel.writeInt(this.version);
        parcel.writeString(this.description);
        parcel.writeStringList(this.tags);
        parcel.writeTypedList(this.items);
        parcel.writeTypedList(this.extras);
    }
}
