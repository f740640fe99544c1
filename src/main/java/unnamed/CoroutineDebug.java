/*
 * Builds a synthetic stack frame with class _COROUTINE.<name> and method _, taking the file and
 * line from the throwable's top frame; both methods do the same.
 */
package unnamed;

public abstract class CoroutineDebug {
    public static final String COROUTINE_TAG = "_COROUTINE";

    public static final StackTraceElement coroutineFrame(Throwable throwable, String name) {
        return createCoroutineFrame(throwable, name);
    }

    public static final StackTraceElement createCoroutineFrame(Throwable throwable, String name) {
        // An empty stack trace makes this index throw.
        StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
        return new StackTraceElement(COROUTINE_TAG + '.' + name, "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
    }
}
