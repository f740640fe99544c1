/*
 * Exception extending y30 whose constructor passes a fixed type string to the superclass.
 * Companion holds no state.
 */
package unnamed;

public final class VersionException extends y30 {

    public static final Companion Companion = new Companion(null);

    /**
     * Constructs the [VersionException].
    */
    public VersionException() {
        super("androidx.credentials.TYPE_VERSION_ERROR");
    }
    public static final class Companion{
        /**
         * The ew argument is ignored; this simply delegates to the no-argument constructor.
         */
        public Companion(ew marker) {
            this();
        }

        public Companion() {}
    }
}
