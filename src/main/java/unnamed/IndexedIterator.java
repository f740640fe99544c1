/*
 * Iterates positions 0 to size-1 through the abstract elementAt, and removes the element last
 * returned through the abstract removeAt.
 */
package unnamed;

import java.util.Iterator;

public abstract class IndexedIterator implements Iterator {
    public int index;
    public int size;
    public boolean canRemove;

    public abstract void removeAt(int index);

    public abstract Object elementAt(int index);

    @Override
    public boolean hasNext() {
        return index < size;
    }

    @Override
    public Object next() {
        if (hasNext()) {
            Object element = elementAt(index);
            index++;
            canRemove = true;
            return element;
        }
        NoSuchElementThrower.throwNoSuchElement();
        return null;
    }

    @Override
    public void remove() {
        if (!canRemove) {
            Diagnostics.illegalState("Call next() before removing an element.");
            return;
        }
        // Stepping index back and shrinking size keeps the cursor on the next unvisited element
        // when removeAt shifts later elements down. canRemove blocks a second remove until next is
        // called again.
        removeAt(--index);
        size--;
        canRemove = false;
    }

    public IndexedIterator(int size) {
        this.size = size;
    }
}
