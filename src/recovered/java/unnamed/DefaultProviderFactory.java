/*
 * Converter that returns a new DefaultProvider on each call.
 */
package unnamed;

public final class DefaultProviderFactory implements Converter {
    @Override
    public final Object apply(ComponentLookup componentLookup) {
        return new DefaultProvider();
    }
}
