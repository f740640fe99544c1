package unnamed;

public final class SentinelIterator extends AbstractReadOnlyIterator {
    public static final Object UNSET = new Object();
    public Object value;

    public SentinelIterator(Object value) {
        this.value = value;
    }

    @Override
    public final boolean hasNext() {
        if (this.value != UNSET) {
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        Object obj = this.value;
        Object obj2 = UNSET;
        if (obj != obj2) {
            this.value = obj2;
            return obj;
        }
        NoSuchElementThrower.throwNoSuchElement();
        return null;
    }
}
