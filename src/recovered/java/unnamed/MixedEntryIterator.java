/*
 * Iterates an ObjectMap's entries in two stages: first the entry list by index, then the overflow
 * map's entry set, whose iterator is created on first use. position holds the last list index
 * returned, and canRemove allows one remove after each next.
 */
package unnamed;

import java.util.Iterator;

public final class MixedEntryIterator implements Iterator {

    public final ObjectMap owner;

    public int position;
    public boolean canRemove;
    public Iterator entries;

    // Lazily creates the iterator over the entries that are not kept in the entry list.
    public final Iterator getEntryIterator() {
        if (entries == null) {
            entries = ObjectMap.overflowEntries(owner).entrySet().iterator();
        }
        return entries;
    }

    public MixedEntryIterator(ObjectMap outer) {
        owner = outer;
        position = -1;
    }

    @Override
    public boolean hasNext() {
        // Checking isEmpty first avoids creating the overflow iterator when there is nothing in
        // it.
        return (this.position + 1) < ObjectMap.entryList(owner).size() ||
                (!ObjectMap.overflowEntries(owner).isEmpty() && getEntryIterator().hasNext());
    }

    @Override
    public Object next() {
        canRemove = true;
        // Once position passes the list size, calls go to the overflow iterator instead.
        if (++position < ObjectMap.entryList(owner).size()) return ObjectMap.entryList(owner).get(position);
        return getEntryIterator().next();
    }

    @Override
    public void remove() {
        if (canRemove) {
            canRemove = false;
            ObjectMap.checkMutable(owner);
            if (position < ObjectMap.entryList(owner).size()) {
                // position is lowered after the removal, so the next call to next() revisits this
                // index.
                ObjectMap.removeArrayEntryAt(owner, position--);
            } else {
                getEntryIterator().remove();
            }
        } else {
            Diagnostics.fail("remove() was called before next()");
        }
    }

    /**
     * The token argument is ignored.
     */
    public MixedEntryIterator(ObjectMap outer, ObjectMapToken token) {
        this(outer);
    }
}
