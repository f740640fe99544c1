/*
 * Base for dispatchers that sit in a TaskContext. Subclasses supply dispatch; intercept wraps a
 * continuation in a DispatchedTask tied to this dispatcher, and release resets it. KEY, built with
 * KeyCompanion, lets context lookups narrow an element back to a dispatcher.
 */
package unnamed;

public abstract class BaseCoroutineDispatcher extends ContextElementBase implements Chain {
    public static final Key KEY = new Key(null);

    public static final class Key extends ContextKeyBase {
        public Key() {
            super(Chain.SENTINEL, KeyCompanion.INSTANCE);
        }

        public Key(ConstructorMarker marker) {
            this();
        }
    }

    public BaseCoroutineDispatcher() {
        super(Chain.SENTINEL);
    }

    public abstract void dispatch(TaskContext context, Runnable runnable);

    /**
     * Defaults to true, so every resumption goes through dispatch unless a subclass opts out.
     */
    public boolean isDispatchNeeded(TaskContext context) {
        return true;
    }

    /**
     * The parallelism value is checked before the LimitedDispatcher wrapper is created.
     */
    public BaseCoroutineDispatcher limitedParallelism(int parallelism) {
        ParallelismChecks.checkParallelism(parallelism);
        return new LimitedDispatcher(this, parallelism);
    }

    @Override
    public TaskContext.Element get(TaskContext.Key key) {
        return Chain.Defaults.resolveContext(this, key);
    }

    @Override
    public final Disposable intercept(Disposable continuation) {
        return new DispatchedTask(this, continuation);
    }

    /**
     * The cast expects a continuation returned by intercept; any other type throws
     * ClassCastException.
     */
    @Override
    public final void release(Disposable continuation) {
        ((DispatchedTask) continuation).reset();
    }

    @Override
    public TaskContext minusKey(TaskContext.Key key) {
        return Chain.Defaults.findBinding(this, key);
    }

    /**
     * Yields are dispatched like ordinary tasks unless overridden.
     */
    public void dispatchYield(TaskContext context, Runnable runnable) {
        dispatch(context, runnable);
    }

    @Override
    public String toString() {
        return ObjectStrings.getSimpleClassName(this) + '@' + ObjectStrings.identityHash(this);
    }
}
