/*
 * Wraps the platform CredentialOption.Builder constructor in a static helper; the class is
 * abstract and holds no state.
 */
package unnamed;

import android.credentials.CredentialOption;
import android.os.Bundle;

/**
 * A {@link CredentialOption} factory.
 */
public abstract class CredentialOptionFactory {

    /**
     * Create a new {@link CredentialOption} builder.
     */
    public static CredentialOption.Builder create(String type,
                                                  Bundle credentialRequestData,
                                                  Bundle candidateQueryData) {
        // The builder is returned unbuilt, so callers can still set further options before calling
        // build(); the three arguments are passed through in the same order.
        return new CredentialOption.Builder(type, credentialRequestData, candidateQueryData);
    }
}
