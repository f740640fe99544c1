/*
 * Rebuilds a PlacementInfo from a parcel written as tagged fields, and creates PlacementInfo
 * arrays of a given size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlacementInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    int end = WireReader.beginHeader(in);
    int[] adIds11 = null;
    ParcelableMeta banner11 = null;
    int balanceAfter11 = 0;
    boolean reward11 = false;
    boolean reward21 = false;
    int[] rewardValue11 = null;
    // Fields are read in whatever order they appear until the end offset from the header. Ids 1 to
    // 6 fill the local values and unknown ids are skipped, so a missing field keeps its null,
    // false or zero default.
    while (in.dataPosition() < end) {
      int header = WireReader.readFieldHeader(in);
      switch (WireReader.fieldId(header)) {
        case 1:
          banner11 = (ParcelableMeta) WireReader.readParcelable(in, header, ParcelableMeta.CREATOR);
          break;
        case 2:
          reward11 = WireReader.readBoolean(in, header);
          break;
        case 3:
          reward21 = WireReader.readBoolean(in, header);
          break;
        case 4:
          rewardValue11 = WireReader.readIntArray(in, header);
          break;
        case 5:
          balanceAfter11 = WireReader.readInt(in, header);
          break;
        case 6:
          adIds11 = WireReader.readIntArray(in, header);
          break;
        default:
          WireReader.skipUnknownField(in, header);
      }
    }
    WireReader.finishHeader(in, end);
    // The arguments follow the constructor's order rather than the field ids: id 1, 2, 3, 4, 5,
    // then 6.
    return new PlacementInfo(banner11, reward11, reward21, rewardValue11, balanceAfter11, adIds11);
  }

  @Override
  public final Object[] newArray(int size) {
    return new PlacementInfo[size];
  }
}
