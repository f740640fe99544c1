/*
 * On construction, maps each entry's type to its provider in a HashMap; ProviderEntry is the
 * immutable pair it reads.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProviderRegistry {
    public final Map providers = new HashMap();

    public ProviderRegistry(Set entries) {
        // Every element must be a ProviderEntry or the cast fails; entries that share a type
        // overwrite each other, and the set's iteration order decides which one survives.
        for (ProviderEntry entry : (Set<ProviderEntry>) entries) {
            providers.put(entry.getType(), entry.getProvider());
        }
    }

    public static class ProviderEntry {
        public final Class type;
        public final Provider provider;

        public ProviderEntry(Class type, Provider provider) {
            this.type = type;
            this.provider = provider;
        }

        public final Provider getProvider() {
            return provider;
        }

        public final Class getType() {
            return type;
        }
    }
}
