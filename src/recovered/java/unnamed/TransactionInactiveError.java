/*
 * Error type whose only constructor passes a fixed inactive-transaction type string to y30.
 */
package unnamed;

public final class TransactionInactiveError extends y30 {
    /**
     * Created once as a static field; Companion has no state, only constructors.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(ew defaultConstructorMarker) {
            this();
        }
    }

    public TransactionInactiveError() {
        super("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR");
    }
}
