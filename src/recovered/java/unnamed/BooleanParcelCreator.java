/*
 * Rebuilds a BooleanParcelable from a field-tagged parcel. It reads fields up to the recorded end
 * position, keeps field 1 as the value and skips all others, then checks the final position.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanParcelCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		// Stays false when field 1 is absent; if field 1 appears twice, the last occurrence wins.
		boolean value = false;
		int end = ParcelUtil.readEnd(parcel);
		while(parcel.dataPosition() < end) {
			int header = ParcelUtil.readHeader(parcel);
			if(ParcelUtil.fieldId(header) != 1) {
				ParcelUtil.skipField(parcel, header);
			} else {
				value = ParcelUtil.readBoolean(parcel, header);
			}
		}
		ParcelUtil.ensureAtEnd(parcel, end);
		return new BooleanParcelable(value);
	}

	@Override
	public final Object[] newArray(int i) {
		return new BooleanParcelable[i];
	}
}
