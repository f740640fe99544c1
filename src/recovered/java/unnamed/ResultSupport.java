/*
 * Wraps a failure as a k12.b holding the exception. throwOnFailure rethrows that held exception
 * unchanged, checked or not, and lets every other result pass.
 */
package unnamed;

public abstract class ResultSupport {

    public static final Object failure(Throwable exception) {
        return new k12.b(exception);
    }

    public static final void throwOnFailure(Object result) {
        try {
            if (result instanceof k12.b) {
                throw ((k12.b) result).a;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
