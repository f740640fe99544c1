/*
 * Read-only list iterator: add and set are final and always throw UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public abstract class ImmutableListIterator extends ReadOnlyIteratorBase implements ListIterator {
	@Override
	public final void add(Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void set(Object obj) {
		throw new UnsupportedOperationException();
	}
}
