/*
 * Callback interface for results that an identity-credentials service sends back over Binder. Stub
 * turns each incoming transaction into one call. The transaction code picks the payload type: 1
 * register, 2 get, 3 credential, 4 sign-in, 5 create. The parcel is read as a Status followed by
 * that payload, and the matching callback method receives both.
 */
package unnamed;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public interface CredentialCallbacks extends IInterface {

    public abstract class Stub extends BinderBase implements CredentialCallbacks {
        public Stub() {
            // Names the remote callback interface this stub answers for; in Binder the sending
            // side must use the identical string.
            super("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
        }

        @Override
        public boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
            // In every case the Status is read before the payload, matching the order the sender
            // wrote them. ensureFullyRead is called after both reads and before the callback runs.
            if (i == 1) {
                Status status = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
                RegisterResponse registerResponse = (RegisterResponse) ParcelUtils.readParcelable(parcel, RegisterResponse.CREATOR);
                ensureFullyRead(parcel);
                onRegisterResult(status, registerResponse);
            } else if (i == 2) {
                Status status2 = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
                ParcelableRecord2 parcelableRecord2 = (ParcelableRecord2) ParcelUtils.readParcelable(parcel, ParcelableRecord2.CREATOR);
                ensureFullyRead(parcel);
                onGetResult(status2, parcelableRecord2);
            } else if (i == 3) {
                Status status3 = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
                CredentialResult credentialResult2 = (CredentialResult) ParcelUtils.readParcelable(parcel, CredentialResult.CREATOR);
                ensureFullyRead(parcel);
                onCredentialResult(status3, credentialResult2);
            } else if (i == 4) {
                Status status4 = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
                SignInResponse signInResponse = (SignInResponse) ParcelUtils.readParcelable(parcel, SignInResponse.CREATOR);
                ensureFullyRead(parcel);
                onSignInResult(status4, signInResponse);
            } else {
                // Unknown codes return false without reading the parcel; handled codes return
                // true.
                if (i != 5) {
                    return false;
                }
                Status status5 = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
                ParcelableData parcelableData = (ParcelableData) ParcelUtils.readParcelable(parcel, ParcelableData.CREATOR);
                ensureFullyRead(parcel);
                onCreateResult(status5, parcelableData);
            }
            return true;
        }
    }

    void onCreateResult(Status status, ParcelableData parcelableData);

    void onCredentialResult(Status status, CredentialResult credentialResult);

    void onGetResult(Status status, ParcelableRecord2 parcelableRecord2);

    void onRegisterResult(Status status, RegisterResponse registerResponse);

    void onSignInResult(Status status, SignInResponse signInResponse);
}
