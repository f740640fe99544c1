package unnamed;

/**
 * Iterator base whose remove always throws and whose next returns nextValue.
 */
public abstract class ReadOnlyIterator implements ObjectIterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextValue();
    }

}
