/*
 * Wraps another iterator and passes each element through transform when next is called. hasNext
 * and remove go straight to the wrapped iterator, so a removal changes its source.
 */
package unnamed;

import java.util.Iterator;

public abstract class TransformingIterator implements Iterator {

    public final Iterator backingIterator;

    public TransformingIterator(Iterator backingIterator) {
        // Calling getClass throws NullPointerException for a null iterator at construction rather
        // than on first use.
        backingIterator.getClass();
        this.backingIterator = backingIterator;
    }

    public abstract Object transform(Object from);

    @Override
    public final boolean hasNext() {
        return this.backingIterator.hasNext();
    }

    @Override
    public final Object next() {
        Object source = this.backingIterator.next();
        return this.transform(source);
    }

    @Override
    public final void remove() {
        this.backingIterator.remove();
    }
}
