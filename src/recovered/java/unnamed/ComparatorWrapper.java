/*
 * Serializable comparator that forwards compare, equals, hashCode and toString to the wrapped
 * comparator, so two wrappers are equal exactly when their wrapped comparators are.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public final class ComparatorWrapper extends g25 implements Serializable {
    public final Comparator comparator;

    public ComparatorWrapper(Comparator comparator) {
        // Rejects null at construction with NullPointerException, so later calls never see a null
        // delegate.
        this.comparator = Objects.requireNonNull(comparator);
    }

    @Override
    public final int compare(Object a, Object b) {
        return this.comparator.compare(a, b);
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof ComparatorWrapper) {
            return this.comparator.equals(((ComparatorWrapper) object).comparator);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.comparator.hashCode();
    }

    @Override
    public final String toString() {
        return this.comparator.toString();
    }
}
