/*
 * Iterates over the b collection of an aq4 owner and guards against that field being replaced:
 * each iterator keeps the owner.b reference it started from, and hasNext and next call owner.zzb()
 * and then compare owner.b with it by identity. remove deletes through the wrapped iterator,
 * stores tq4.i of the owner's e minus one back through tq4.m, and then calls the owner's i().
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class CheckedIterator implements Iterator {
    public final Collection originalDelegate;
    public final Iterator delegateIterator;
    public final aq4 owner;

    public CheckedIterator(aq4 owner) {
        this.owner = owner;
        this.originalDelegate = owner.b;
        Collection<Object> collection = owner.b;
        // Lists get a listIterator; any other collection gets its plain iterator.
        this.delegateIterator = collection instanceof List ? ((List) collection).listIterator() : collection.iterator();
    }

    // Fails if the owning collection's delegate was replaced since this iterator was created.
    public final void validateIterator() {
        aq4 current = this.owner;
        current.zzb();
        if (current.b != this.originalDelegate) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext() {
        validateIterator();
        return this.delegateIterator.hasNext();
    }

    @Override
    public final Object next() {
        validateIterator();
        return this.delegateIterator.next();
    }

    @Override
    public final void remove() {
        this.delegateIterator.remove();
        aq4 current = this.owner;
        tq4 map = current.e;
        tq4.m(map, tq4.i(map) - 1);
        current.i();
    }

    /**
     * Wraps an iterator the caller supplies instead of creating one, but still keeps owner.b, so
     * the identity check behaves the same.
     */
    public CheckedIterator(aq4 owner, Iterator it) {
        this.owner = owner;
        this.originalDelegate = owner.b;
        this.delegateIterator = it;
    }
}
