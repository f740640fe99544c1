/*
 * Presents another immutable list in reverse order without copying, mapping each index i to size −
 * 1 − i in the wrapped list.
 */
package unnamed;

public final class ReversedList extends ImmutableList
{
public final transient ImmutableList original;

public ReversedList(ImmutableList original)
{
	this.original = original;
}

public final int reverseIndex(int index)
{
	// With size 5, index 0 maps to 4 and index 4 to 0.
	return original.size() - 1 - index;
}

@Override
public final int indexOf(Object element)
{
	// The first match in reversed order is the last match in the wrapped list.
	int lastIndex = original.lastIndexOf(element);
	return lastIndex >= 0 ? reverseIndex(lastIndex) : -1;
}

@Override
public final int lastIndexOf(Object element)
{
	int firstIndex = original.indexOf(element);
	return firstIndex >= 0 ? reverseIndex(firstIndex) : -1;
}

@Override
public final boolean contains(Object object)
{
	return original.contains(object);
}

@Override
public final ImmutableList subList(int fromIndex, int toIndex)
{
	Preconditions2.checkPositionIndexes(fromIndex, toIndex, original.size());
	// Range [from, to) here is [size − to, size − from) in the wrapped list, reversed; with size
	// 5, [1, 3) becomes [2, 4).
	return ReversedList.this.original.subList(original.size() - toIndex, original.size() - fromIndex).reverse();
}

@Override
public final Object get(int index)
{
	Preconditions2.checkElementIndex(index, original.size(), "index");
	return original.get(reverseIndex(index));
}

@Override
public final ImmutableList reverse()
{
	// Reversing twice yields the wrapped list itself.
	return original;
}

@Override
public final int size()
{
	return original.size();
}
}
