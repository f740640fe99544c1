/*
 * Builds a ProviderRegistry from the set of ProviderEntry objects that getAllOf returns for the
 * given lookup.
 */
package unnamed;

import java.util.Set;

public final class ComponentSetProvider implements Converter {

    @Override
    public final Object apply(ComponentLookup registry) {
        Set<ProviderRegistry.ProviderEntry> entries = registry.getAllOf(ProviderRegistry.ProviderEntry.class);
        return new ProviderRegistry(entries);
    }
}
