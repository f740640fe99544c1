/*
 * Comparison helpers: a compares two Comparables with null ordered first, and b returns ta1.a as a
 * Comparator.
 */
package unnamed;

import java.util.Comparator;

public abstract class ol {
    // Null sorts before any non-null value.
    public static int a(Comparable first, Comparable second) {
        // Identical references, including two nulls, compare equal before any null check.
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        // With both non-null, the result is whatever first's compareTo returns.
        return first.compareTo(second);
    }

    public static Comparator b() {
        return ta1.a;
    }
}
