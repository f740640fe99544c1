/*
 * Final binding whose constructor always hands ScopeState's default instance to AbstractBinding.
 */
package unnamed;

public final class ApplicationScope extends AbstractBinding implements MessageLiteOrBuilder {
    public ApplicationScope(ScopeMarker dispatcherProvider) {
        super(ScopeState.defaultInstance());
    }
}
