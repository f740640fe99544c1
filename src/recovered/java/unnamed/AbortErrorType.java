/*
 * Error type whose only state is the fixed type string passed to its superclass. The companion
 * holds nothing, and its second constructor ignores its argument.
 */
package unnamed;

public final class AbortErrorType extends y30 {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(ew marker) {
            this();
        }
    }

    public AbortErrorType() {
        super("androidx.credentials.TYPE_ABORT_ERROR");
    }
}
