/*
 * Provider that holds a string and returns InstanceLoader.load of it on each get; of is a factory
 * for it.
 */
package unnamed;

public final class StringSupplier implements Provider {
    public final String value;

    public StringSupplier(String str) {
        this.value = str;
    }

    public static Provider of(String str) {
        return new StringSupplier(str);
    }

    @Override
    public Object get() {
        return InstanceLoader.load(this.value);
    }
}
