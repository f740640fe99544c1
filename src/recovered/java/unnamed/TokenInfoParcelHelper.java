/*
 * Writes and reads a ServiceRequest as an id-tagged parcel. writeToParcel puts each field under a
 * fixed id, using 1 through 8 and 10 through 15. createFromParcel reads headers until the object's
 * end position and sets whichever field each id names, in any order. It then builds the request,
 * with defaults for ids that were absent. newArray supplies typed arrays for the
 * Parcelable.Creator contract.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class TokenInfoParcelHelper implements Parcelable.Creator {
    /**
     * The attribution tag comes from getAttributionTag() rather than a field, so what is written
     * for id 15 depends on that method.
     */
    public static void writeToParcel(ServiceRequest model, Parcel out, int flags) {
        int inserted = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeInt(out, 1, model.version);
        ParcelWriter.writeInt(out, 2, model.serviceId);
        ParcelWriter.writeInt(out, 3, model.clientVersion);
        ParcelWriter.writeString(out, 4, model.callingPackage, false);
        ParcelWriter.writeIBinder(out, 5, model.serviceBinder, false);
        ParcelWriter.writeTypedArray(out, 6, model.scopes, flags, false);
        ParcelWriter.writeBundle(out, 7, model.extras, false);
        ParcelWriter.writeParcelable(out, 8, model.account, flags, false);
        // Id 9 is never written. The reader has no case for it, so a 9 would go to the skip
        // branch.
        ParcelWriter.writeTypedArray(out, 10, model.defaultFeatures, flags, false);
        ParcelWriter.writeTypedArray(out, 11, model.apiFeatures, flags, false);
        ParcelWriter.writeBoolean(out, 12, model.supportsConnectionInfo);
        ParcelWriter.writeInt(out, 13, model.requestId);
        ParcelWriter.writeBoolean(out, 14, model.secondaryFlag);
        ParcelWriter.writeString(out, 15, model.getAttributionTag(), false);
        ParcelWriter.finishObjectHeader(out, inserted);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // The returned end offset bounds the loop below, so fields of any following object are not
        // consumed.
        int end = ParcelUtil.validateObjectHeader(in);
        // These defaults stand for absent ids. A parcel with only ids 1 to 3 gives EMPTY_SCOPES, a
        // fresh empty Bundle, EMPTY_FEATURES for both feature arrays, a null package, binder,
        // account and tag, and false flags.
        Scope[] scopeArr = ServiceRequest.EMPTY_SCOPES;
        Bundle bundle = new Bundle();
        ApiFeature[] defaultFeatures = ServiceRequest.EMPTY_FEATURES;
        ApiFeature[] apiFeatures = defaultFeatures;
        String callingPackage = null;
        IBinder iBinder = null;
        Account account = null;
        String attributionTag = null;
        int version = 0;
        int serviceId = 0;
        int clientVersion = 0;
        boolean supportsConnectionInfo = false;
        int requestId = 0;
        boolean secondaryFlag = false;
        while (in.dataPosition() < end) {
            // The id from each header picks the branch, and the same header is passed to the value
            // reader.
            int header = ParcelUtil.readHeader(in);
            switch (ParcelUtil.getFieldId(header)) {
                case 1:
                    version = ParcelUtil.readInt(in, header);
                    break;
                case 2:
                    serviceId = ParcelUtil.readInt(in, header);
                    break;
                case 3:
                    clientVersion = ParcelUtil.readInt(in, header);
                    break;
                case 4:
                    callingPackage = ParcelUtil.createString(in, header);
                    break;
                case 5:
                    iBinder = ParcelUtil.readIBinder(in, header);
                    break;
                case 6:
                    scopeArr = (Scope[]) ParcelUtil.createTypedArray(in, header, Scope.CREATOR);
                    break;
                case 7:
                    bundle = ParcelUtil.createBundle(in, header);
                    break;
                case 8:
                    account = (Account) ParcelUtil.createParcelable(in, header, Account.CREATOR);
                    break;
                case 10:
                    defaultFeatures = (ApiFeature[]) ParcelUtil.createTypedArray(in, header, ApiFeature.CREATOR);
                    break;
                case 11:
                    apiFeatures = (ApiFeature[]) ParcelUtil.createTypedArray(in, header, ApiFeature.CREATOR);
                    break;
                case 12:
                    supportsConnectionInfo = ParcelUtil.readBoolean(in, header);
                    break;
                case 13:
                    requestId = ParcelUtil.readInt(in, header);
                    break;
                case 14:
                    secondaryFlag = ParcelUtil.readBoolean(in, header);
                    break;
                case 15:
                    attributionTag = ParcelUtil.createString(in, header);
                    break;
                // Unknown ids are skipped rather than rejected, so extra fields do not stop
                // parsing.
                default:
                    ParcelUtil.skipUnknownField(in, header);
                    break;
            }
        }
        // Runs after the loop to check that reading stopped at the end offset from
        // validateObjectHeader.
        ParcelUtil.ensureAtEnd(in, end);
        // The argument order must match the ServiceRequest constructor, since many neighbors share
        // a type. For example, version, serviceId and clientVersion are all ints and would swap
        // silently.
        return new ServiceRequest(version, serviceId, clientVersion, callingPackage, iBinder, scopeArr, bundle, account,
                defaultFeatures, apiFeatures, supportsConnectionInfo, requestId, secondaryFlag, attributionTag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ServiceRequest[i];
    }
}
