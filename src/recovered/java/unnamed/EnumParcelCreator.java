/*
 * Parcelable creator that rebuilds AuthenticationData values from the int code written to a
 * parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class EnumParcelCreator 
    implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int i = parcel.readInt();
    try {
      // A code that fromCode rejects surfaces as an unchecked IllegalArgumentException wrapping
      // the original exception.
      return AuthenticationData.fromCode(i);
    } catch (AuthenticationData.InvalidCodeException exception) {
      throw new IllegalArgumentException(exception);
    } 
  }
  
  @Override
  public final Object[] newArray(int size) {
    // The array is typed as AuthenticationData so that Parcel can fill it with decoded values.
    return new AuthenticationData[size];
  }
}
