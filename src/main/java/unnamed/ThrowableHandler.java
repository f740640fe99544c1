package unnamed;

/** Rethrows a Throwable that is neither an Exception nor an Error, unchanged and unchecked. */
public final class ThrowableHandler {

    private ThrowableHandler() {
    }

    public static void handle(Throwable throwable) {
        ThrowableHandler.<RuntimeException>rethrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
