/*
 * Adapts an ImmutableList to IndexedIterator: the base gets the list's size and listSize, and
 * elements are read through source.get.
 */
package unnamed;

public final class ListView2 extends IndexedIterator {

    public final ImmutableList source;

    public ListView2(ImmutableList list, int listSize) {
        super(list.size(), listSize);
        this.source = list;
    }

    @Override
    public final Object get(int i) {
        return source.get(i);
    }
}
