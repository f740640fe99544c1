/*
 * Comparator that orders Comparables in descending natural order by calling right.compareTo(left);
 * reverse returns the shared NaturalOrdering instance.
 */
package unnamed;

import java.io.Serializable;

public final class ReverseNaturalOrdering extends Ordering implements Serializable {
    public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

    @Override
    public final Ordering reverse() {
        return NaturalOrdering.INSTANCE;
    }

    @Override
    public final int compare(final Object left, final Object right) {
        Comparable leftComparable = (Comparable) left;
        Comparable rightComparable = (Comparable) right;
        // Throws NullPointerException for a null left argument.
        leftComparable.getClass();
        // The same reference compares as 0 without calling compareTo.
        if (leftComparable == rightComparable) {
            return 0;
        }
        return rightComparable.compareTo(leftComparable);
    }

    @Override
    public final String toString() {
        return "Ordering.natural().reverse()";
    }
}
