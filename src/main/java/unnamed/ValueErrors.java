package unnamed;

/** Throws for a value outside the supported set. */
public final class ValueErrors {

    private ValueErrors() {
    }

    public static void report(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }
}
