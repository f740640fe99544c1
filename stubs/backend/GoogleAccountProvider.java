/*
 * Stand-in for the Google account on the device (Play services' Credential Manager provider), a sign-in
 * service: Credential Manager (the real androidx.credentials) finds it as a provider named in a service's
 * meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY". For a Sign in with Google request it answers
 * the account's ID token, issued by the backend stand-in's Google part for the request's client id and
 * nonce; or the user closes the account sheet (cancel), or there is no account.
 */
package backend;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class GoogleAccountProvider implements CredentialProvider {

    /** Google's account service that signs the ID tokens. */
    public static volatile Accounts google;
    /** The account signed in on the device; null when there is none. */
    public static volatile String accountEmail;
    /** The user closes the account sheet instead of choosing the account. */
    public static volatile boolean userCancels;

    public GoogleAccountProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return google != null;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption option = null;
        for (CredentialOption each : request.getCredentialOptions()) {
            if (each instanceof GetSignInWithGoogleOption
                    || GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(each.getType())) {
                option = GetSignInWithGoogleOption.createFrom(each.getRequestData());
            }
        }
        if (option == null || accountEmail == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account")));
            return;
        }
        if (userCancels) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("account sheet closed")));
            return;
        }
        String idToken = google.googleIdToken("google-" + accountEmail, accountEmail,
                option.getServerClientId(), option.getNonce());
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(accountEmail).setIdToken(idToken).build();
        GetCredentialResponse response = new GetCredentialResponse(new CustomCredential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()));
        executor.execute(() -> callback.onResult(response));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
