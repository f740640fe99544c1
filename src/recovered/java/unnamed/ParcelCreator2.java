/*
 * Parcelable creator that rebuilds a ParcelableValue from one string read from the parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator2 implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      String text = parcel.readString();

      try {
         return ParcelableValue.fromString(text);
      } catch (UnsupportedUserVerificationException e) {
         ErrorHandler.handle(e);
         return null;
      }
   }

   @Override
   public final Object[] newArray(int size) {
      return new ParcelableValue[size];
   }
}
