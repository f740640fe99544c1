package unnamed;

/** Throws for a violated precondition of a call. */
public final class Precondition {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }
}
