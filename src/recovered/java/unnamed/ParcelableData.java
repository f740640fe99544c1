/*
 * A Parcelable with no fields of its own: writeToParcel and the CREATOR both go through
 * PieceCreator, and Companion holds nothing but its constructors.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableData extends ParcelableBase2 {
   public static final Companion Companion = new Companion((ConstructorMarker)null);
   public static final Parcelable.Creator<ParcelableData> CREATOR = new PieceCreator();

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      PieceCreator.writeToParcel(this, dest, flags);
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(ConstructorMarker constructorMarker) {
         this();
      }
   }
}
