/*
 * Rebuilds a RouteInfo from a parcel of tagged fields, dispatching on each field id until the
 * object's end offset and skipping any id it does not handle. Id 1 has no case here, so it falls
 * to the default skip. Any field missing from the parcel keeps its default: null references, a
 * false flag and a value of 0.0f.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class RouteInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtil.validateObjectHeader(parcel);
        String secondText = null;
        String firstText = null;
        RoutePoint endPoint = null;
        RoutePoint startPoint = null;
        RouteSegment[] segments = null;
        boolean flag = false;
        float value = 0.0f;

        while(parcel.dataPosition() < end) {
            int header = ParcelUtil.readHeader(parcel);
            switch(ParcelUtil.getFieldId(header)) {
                case 2:
                    // Segments arrive as a typed array built with RouteSegment.CREATOR.
                    segments = (RouteSegment[]) ParcelUtil.createTypedArray(parcel, header, RouteSegment.CREATOR);
                    break;
                case 3:
                    startPoint = (RoutePoint)ParcelUtil.createParcelable(parcel, header, RoutePoint.CREATOR);
                    break;
                case 4:
                    // Fields 3 and 4 use the same RoutePoint creator, so only the id decides
                    // whether a point is the start or the end.
                    endPoint = (RoutePoint)ParcelUtil.createParcelable(parcel, header, RoutePoint.CREATOR);
                    break;
                case 5:
                    firstText = ParcelUtil.createString(parcel, header);
                    break;
                case 6:
                    value = ParcelUtil.readFloat(parcel, header);
                    break;
                case 7:
                    secondText = ParcelUtil.createString(parcel, header);
                    break;
                case 8:
                    flag = ParcelUtil.readBoolean(parcel, header);
                    break;
                default:
                    // Skipping an unknown field by its header keeps the read position aligned with
                    // the next field.
                    ParcelUtil.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading finished exactly at the object's end offset.
        ParcelUtil.ensureAtEnd(parcel, end);
        // Constructor arguments follow field ids 2 through 8 in order.
        return new RouteInfo(segments, startPoint, endPoint, firstText, value, secondText, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RouteInfo[size];
    }
}
