package unnamed;

public final class Errors {

    /**
     * Throws a {@link FailureException} whose message is {@code message} followed by {@code value}.
     */
    public static void fail(String message, Object value) {
        String text = new StringBuilder(message).append((Object) value.toString()).toString();
        throw new FailureException(text);
    }
}
