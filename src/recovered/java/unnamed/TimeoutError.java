package unnamed;

public final class TimeoutError extends TypedError {
    public static final Companion Companion = new Companion(null);

    public TimeoutError() {
        super("androidx.credentials.TYPE_TIMEOUT_ERROR");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }
    }
}
