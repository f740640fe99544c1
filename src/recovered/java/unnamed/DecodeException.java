/*
 * Exception subtype of au0 whose three constructors pass a message, a cause, or both straight to
 * au0.
 */
package unnamed;

public final class DecodeException extends au0 {

    public DecodeException(String message) {
        super(message);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecodeException(Throwable cause) {
        super(cause);
    }
}
