/*
 * Parcelable creator that reads one string from the parcel and returns e9.l's result for it. If
 * e9.l throws e9.a, the creator reports the error to un0.a and returns null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class EntityCreator implements Parcelable.Creator {
  public EntityCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    String str = parcel.readString();
    try {
      return e9.l(str);
    }
    catch (e9.a e) {
      un0.a(e);
      return null;
    }
  }

  @Override
  public final Object[] newArray(int n) {
    return new e9[n];
  }
}
