/*
 * Immutable pair of an int index and a value that may be null, with value-based equality and a
 * readable toString.
 */
package unnamed;

public final class IndexedValue {
    public final int index;
    public final Object value;

    public IndexedValue(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public final int getIndex() {
        return this.index;
    }

    public final Object getValue() {
        return this.value;
    }

    /**
     * Compares the index first and then the values through mr0.a, so two null values match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndexedValue)) {
            return false;
        }
        IndexedValue indexedValue = (IndexedValue) obj;
        if (this.index != indexedValue.index) {
            return false;
        }
        return mr0.a(this.value, indexedValue.value);
    }

    /**
     * A null value contributes 0, so IndexedValue(2, null) hashes to 2 * 31 = 62.
     */
    @Override
    public int hashCode() {
        int hashCode = Integer.hashCode(this.index) * 31;
        Object current = this.value;
        return hashCode + (current == null ? 0 : current.hashCode());
    }

    @Override
    public String toString() {
        return "IndexedValue(index=" + this.index + ", value=" + this.value + ")";
    }
}
