/*
 * EventQueue.Supplier whose get reads the source's value fresh on each call instead of caching it.
 */
package unnamed;

public final class ValueSupplier implements EventQueue.Supplier {
    public final EventStore2 source;

    public ValueSupplier(EventStore2 source) {
        this.source = source;
    }

    public static EventQueue.Supplier of(EventStore2 source) {
        return new ValueSupplier(source);
    }

    @Override
    public Object get() {
        return this.source.getValue();
    }
}
