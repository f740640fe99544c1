/*
 * Key set view that answers membership and size from the map and iteration and array copies from
 * the list, so both must hold the same keys for the view to agree with itself.
 */
package unnamed;

import java.util.Iterator;

public final class ImmutableKeySet extends AbstractSetCollection {
	public final transient ImmutableMapBase map;
	public final transient ImmutableListBase list;

	public ImmutableKeySet(ImmutableMapBase map, ImmutableListBase list) {
		this.map = map;
		this.list = list;
	}

	@Override
	public final boolean contains(Object obj) {
		// Membership means the map returns a non-null value for the key.
		return this.map.get(obj) != null;
	}

	@Override
	public final int copyIntoArray(Object[] array, int offset) {
		return this.list.copyIntoArray(array, offset);
	}

	@Override
	public final Iterator iterator() {
		return this.list.listIterator(0);
	}

	@Override
	public final int size() {
		return this.map.size();
	}
}
