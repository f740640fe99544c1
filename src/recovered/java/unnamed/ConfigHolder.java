/*
 * Singleton that serves a FlagConfig built by FlagConfigFactory behind CachingSuppliers.wrap;
 * isEnabled reads its flag through getConfig.
 */
package unnamed;

public final class ConfigHolder implements Supplier2 {
    public static final ConfigHolder INSTANCE = new ConfigHolder();
    public final Supplier2 supplier = CachingSuppliers.wrap(new FlagConfigFactory());

    public static boolean isEnabled() {
        return INSTANCE.getConfig().isEnabled();
    }

    public final FlagConfig getConfig() {
        return (FlagConfig) supplier.get();
    }

    @Override
    public final Object get() {
        throw null;
    }
}
