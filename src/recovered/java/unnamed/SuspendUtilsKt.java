/*
 * Two static helpers. One makes sure a cq context holds an element for at0.m before wrapping it in
 * op. The other runs a block in a k72 built from the caller's continuation.
 */
package unnamed;

public abstract class SuspendUtilsKt {
    public static final lq wrapWithDefaults(cq context) {
        cq scopeContext;
        // Adds gt0.b(null, 1, null) through A only when the context has nothing under at0.m, and
        // otherwise keeps the context as it is.
        if (context.b(at0.m) == null) {
            scopeContext = context.A(gt0.b(null, 1, null));
        } else {
            scopeContext = context;
        }
        return new op(scopeContext);
    }

    public static final Object collectSuspending(zf0 block, qp continuation) {
        k72 coroutine = new k72(continuation.c(), continuation);
        Object result = it2.b(coroutine, coroutine, block);
        // kv.c is called only when it2.b returns the or0.c() value. The result is returned
        // unchanged either way.
        if (result == or0.c()) {
            kv.c(continuation);
        }
        return result;
    }
}
