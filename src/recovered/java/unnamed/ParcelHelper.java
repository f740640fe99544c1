/*
 * Turns a byte array, either passed directly or taken from an Intent extra, back into a
 * ParcelPayload by loading it into a pooled Parcel and running a Parcelable.Creator over it.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelHelper {
    public static ParcelPayload unmarshall(byte[] bytes, Parcelable.Creator creator) {
        Checks.checkNotNull(creator);  // 确保非Null
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // Parcel.unmarshall leaves the position at the end of the data, so it is rewound before
        // the creator reads.
        parcel.setDataPosition(0);
        ParcelPayload result = (ParcelPayload) creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    /*
    从intent取出字节数组，调用unmarshall还原为对象
     */
    public static ParcelPayload fromIntentExtra(Intent intent, String key, Parcelable.Creator creator) {
        byte[] bytes = intent.getByteArrayExtra(key);
        return bytes == null ? null : unmarshall(bytes, creator);
    }
}
