/*
 * Continuation base whose context is always EmptyContext.INSTANCE. The constructor calls
 * Precondition.check with that message when a non-null disposable carries any other context.
 */
package unnamed;

public abstract class RestrictedContinuationImpl extends ContinuationBase {

    public RestrictedContinuationImpl(Disposable disposable) {
        super(disposable);
        // A null disposable skips the context check entirely.
        if (disposable != null) {
            if (!(disposable.getContext() == EmptyContext.INSTANCE)) {
                Precondition.check("Coroutines with restricted suspension must have EmptyCoroutineContext");
                throw null;
            }
        }
    }

    @Override
    public ExecutionContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
