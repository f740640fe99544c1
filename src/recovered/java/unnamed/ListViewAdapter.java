/*
 * Exposes an ElementList as an IndexedAccessor; the size is read once at construction, and
 * elements are read on each get.
 */
package unnamed;

public final class ListViewAdapter extends IndexedAccessor {
    public final ElementList list;

    public ListViewAdapter(ElementList list, int sizeHint) {
        super(list.size(), sizeHint);
        this.list = list;
    }

    @Override
    public final Object get(int index) {
        return list.get(index);
    }
}
