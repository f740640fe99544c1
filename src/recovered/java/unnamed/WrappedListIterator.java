/*
 * List iterator over the backing list of a WrappedCollection. It checks for concurrent
 * modification before each call, and on add it updates the owning multimap's total size and
 * registers a collection that was empty.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;

public final class WrappedListIterator extends CheckedIterator implements ListIterator {
	public final WrappedCollection owner2;

	public WrappedListIterator(WrappedCollection collection, int i) {
		// Starts the backing list iterator at index i; the delegate must be a List.
		super(collection, ((List) collection.delegate).listIterator(i));
		this.owner2 = collection;
	}

	@Override
	public final void add(Object obj) {
		// Emptiness is read before the insert because the collection is never empty afterwards, so
		// addToMap runs only when an empty collection gains its first element.
		boolean isEmpty = this.owner2.isEmpty();
		checkModification();
		((ListIterator) this.iterator).add(obj);
		MultimapBase map = this.owner2.map;
		// Each add through the iterator raises the multimap's total size by one.
		MultimapBase.setTotalSize(map, MultimapBase.getTotalSize(map) + 1);
		if(isEmpty) {
			this.owner2.addToMap();
		}
	}

	@Override
	public final boolean hasPrevious() {
		checkModification();
		return ((ListIterator) this.iterator).hasPrevious();
	}

	@Override
	public final int nextIndex() {
		checkModification();
		return ((ListIterator) this.iterator).nextIndex();
	}

	@Override
	public final Object previous() {
		checkModification();
		return ((ListIterator) this.iterator).previous();
	}

	@Override
	public final int previousIndex() {
		checkModification();
		return ((ListIterator) this.iterator).previousIndex();
	}

	@Override
	public final void set(Object obj) {
		// set replaces an element in place, so neither the size nor map membership changes.
		checkModification();
		((ListIterator) this.iterator).set(obj);
	}

	public WrappedListIterator(WrappedCollection collection) {
		super(collection);
		this.owner2 = collection;
	}
}
