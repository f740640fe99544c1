package unnamed;

import android.os.Parcelable;

/** Parcelable base class */
public abstract class ParcelableBase implements Parcelable {}
