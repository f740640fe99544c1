package unnamed;

/** Throws for an unsupported value, with a hint appended. */
public final class MessageErrors {

    private MessageErrors() {
    }

    public static void report(String message, Object value, String hint) {
        throw new IllegalArgumentException(message + value + hint);
    }
}
