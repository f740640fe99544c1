package unnamed;

/**
 * Reports a data-bound layout whose root view carries a tag other than "layout/&lt;name&gt;_0": the
 * layout and the binding class do not belong together, which is a build fault, so it throws.
 */
public abstract class ErrorReporter {
    public static void reportInvalidTag(String message, Object tag) {
        throw new IllegalArgumentException(message + tag);
    }
}
