/*
 * Iterator over at most one element. The constructor value is returned once, after which the field
 * holds the shared UNSET marker and hasNext becomes false.
 */
package unnamed;

public final class SentinelIterator extends AbstractReadOnlyIterator {
    public static final Object UNSET = new Object();
    public Object value;

    public SentinelIterator(Object value) {
        this.value = value;
    }

    @Override
    public final boolean hasNext() {
        // The comparison is by identity, so null counts as a real element and is returned once;
        // constructing with UNSET gives an empty iterator.
        if (this.value != UNSET) {
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        Object current = this.value;
        if (current != UNSET) {
            this.value = UNSET;
            return current;
        }
        NoSuchElementThrower.throwNoSuchElement();
        return null;
    }
}
