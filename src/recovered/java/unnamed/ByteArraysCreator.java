/*
 * Rebuilds a ByteArraysParcel from a Parcel by reading tagged fields in a loop up to a bound
 * position, placing field numbers 2 through 6 into five byte arrays, then constructing the object;
 * any field not present stays null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator for {@link ByteArraysParcel}. */
public final class ByteArraysCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int oneByteSize = y52.y(parcel);
    byte[] p256 = null;
    byte[] slhDsaSha2128s = null;
    byte[] permutedLdd = null;
    byte[] inverseCase = null;
    byte[] id = null;
    // The bound comes from y52.y before the loop; each pass reads one field header whose number,
    // from y52.l, picks the target array.
    while (parcel.dataPosition() < oneByteSize) {
      int currentOffset = y52.q(parcel);
      switch (y52.l(currentOffset)) {
          case 2:
            p256 = y52.b(parcel, currentOffset);
            break;
          case 3:
            slhDsaSha2128s = y52.b(parcel, currentOffset);
                break;
          case 4:
            permutedLdd = y52.b(parcel, currentOffset);
                break;
          case 5:
            inverseCase = y52.b(parcel, currentOffset);
                break;
          case 6:
            id = y52.b(parcel, currentOffset);
                break;
          // Unlisted field numbers go to y52.x, so extra fields do not stop the loop.
          default:
            y52.x(parcel, currentOffset);
            break;
      }
    }
    // Called after the loop with the same bound from the start.
    y52.k(parcel, oneByteSize);
    return new ByteArraysParcel(p256, slhDsaSha2128s, permutedLdd, inverseCase, id);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ByteArraysParcel[size];
  }
}
