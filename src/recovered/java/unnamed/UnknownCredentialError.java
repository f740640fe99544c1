/*
 * Credential exception with a fixed unknown-error type string, plus an empty companion whose
 * marker constructor just calls the plain one.
 */
package unnamed;

public final class UnknownCredentialError extends CredentialException {
    public static final Companion Companion = new Companion(null);

    public UnknownCredentialError() {
        super("androidx.credentials.TYPE_UNKNOWN_ERROR");
    }

    public final static class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(ConstructorMarker marker) {
            this();
        }
    }
}
