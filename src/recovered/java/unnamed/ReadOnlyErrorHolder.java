/*
 * Error-type holder that passes a fixed read-only error type string to its base constructor; its
 * Companion holds no state.
 */
package unnamed;

public final class ReadOnlyErrorHolder extends y30 {
    public static final Companion Companion = new Companion(null);

    public ReadOnlyErrorHolder() {
        super("androidx.credentials.TYPE_READ_ONLY_ERROR");
    }

    public static final class Companion {

        public Companion(ew marker) {
            this();
        }

        public Companion() {
        }
    }
}
