/*
 * handle passes the continuation to Preconditions2.require and then throws, since throw null
 * raises a NullPointerException.
 */
package unnamed;

public final class ThrowingCallback implements Callbacks.Handler {
    public ThrowingCallback(Scope3 lock) {
    }

    @Override
    public final Object handle(Continuation continuation) {
        Preconditions2.require(continuation);
        throw null;
    }
}
