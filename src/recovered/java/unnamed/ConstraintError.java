/*
 * Typed error carrying the constraint-error type string; the marker constructor of its Companion
 * only delegates to the no-argument one.
 */
package unnamed;

public final class ConstraintError extends TypedError {
    public static final Companion Companion = new Companion(null);

    public ConstraintError() {
        super("androidx.credentials.TYPE_CONSTRAINT_ERROR");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }
    }
}
