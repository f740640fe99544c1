/*
 * Maps long keys to objects with two parallel arrays whose first mSize keys stay sorted ascending,
 * so lookups use binary search. Removal only replaces a value with the deleted marker and sets
 * needsCompaction. size, indexOfKey, keyAt, valueAt and a put into a full array then compact by
 * sliding live entries forward, which keeps key order. put reuses a deleted slot at the insertion
 * point; otherwise it grows full arrays and shifts the tail to open a slot.
 */
package unnamed;

import java.util.Arrays;

public class LongObjectMap implements Cloneable {

    /**
     * Sorted over the first mSize slots, including slots whose value is the deleted marker, which
     * is why binary search still works before compaction.
     */
    public long[] mKeys;
    public Object[] mValues;
    /**
     * Counts used slots, deleted ones included, until a compaction lowers it to the live count.
     */
    public int mSize;
    public boolean needsCompaction;

    /**
     * Zero capacity shares the empty arrays, so the first put must grow them. Other capacities are
     * rounded by idealLongArraySize.
     */
    public LongObjectMap(int initialCapacity) {
        if (initialCapacity == 0) {
            mKeys = CollectionArrays.EMPTY_LONGS;
            mValues = CollectionArrays.EMPTY_OBJECTS;
        } else {
            initialCapacity = CollectionArrays.idealLongArraySize(initialCapacity);
            mKeys = new long[initialCapacity];
            mValues = new Object[initialCapacity];
        }
    }

    /**
     * Removes all key-value mappings from this map.
     */
    public void clear() {
        // Only values are nulled, which releases the objects. Stale keys are ignored because every
        // search is bounded by mSize.
        int n = mSize;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        mSize = 0;
        needsCompaction = false;
    }

    /**
     * @return A copy of this map with its own key and value arrays.
     */
    @Override
    public LongObjectMap clone() throws CloneNotSupportedException {
        LongObjectMap clone = (LongObjectMap) super.clone();

        // Copying the arrays lets the two maps change independently. The value objects themselves
        // are shared, since an array clone is shallow.
        clone.mKeys = mKeys.clone();
        clone.mValues = mValues.clone();
        return clone;
    }

    public Object get(long key) {
        int i = CollectionArrays.binarySearch(mKeys, mSize, key);
        // A key that is still present in a deleted slot is reported as absent, the same as a
        // missing key.
        return (i < 0 || mValues[i] == SparseArrayMarkers.deleted()) ? null : mValues[i];
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(long key) {
        if (needsCompaction) {
            // Move the live entries to the front, dropping deleted ones.
            int n = mSize;
            int o = 0;
            long[] keys = mKeys;
            Object[] values = mValues;

            for (int i = 0; i < n; i++) {
                Object val = values[i];
                if (val != SparseArrayMarkers.deleted()) {
                    // Example: keys [2,4,7] with 4 deleted become [2,7] and mSize 2. The old third
                    // value is nulled and its key is left behind.
                    if (i != o) {
                        keys[o] = keys[i];
                        values[o] = val;
                        values[i] = null;
                    }
                    o++;
                }
            }

            needsCompaction = false;
            mSize = o;
        }

        return CollectionArrays.binarySearch(mKeys, mSize, key);
    }

    public long keyAt(int i) {
        // size() compacts before the bounds check, so i refers to the i-th live key in ascending
        // order. If IndexErrors.report returns, 0 is returned.
        if (i >= 0 && i < size()) {
            if (needsCompaction) {
                int n = mSize;
                int o = 0;
                long[] keys = mKeys;
                Object[] values = mValues;

                for (int j = 0; j < n; j++) {
                    Object val = values[j];
                    if (val != SparseArrayMarkers.deleted()) {
                        if (j != o) {
                            keys[o] = keys[j];
                            values[o] = val;
                            values[j] = null;
                        }
                        o++;
                    }
                }

                needsCompaction = false;
                mSize = o;
            }

            return mKeys[i];
        }
        IndexErrors.report("Expected index to be within 0..size()-1, but was ", i);
        return 0L;
    }

    public void put(long key, Object value) {
        int i = CollectionArrays.binarySearch(mKeys, mSize, key);

        if (i >= 0) {
            mValues[i] = value;
        } else {
            // ~i turns the negative search result into the insertion point that keeps keys sorted.
            i = ~i;

            // Example: with keys [3,5,9] and 5 deleted, put(4) gets insertion point 1, which holds
            // the deleted 5. 4 takes that slot and the order stays [3,4,9].
            if (i < mSize && mValues[i] == SparseArrayMarkers.deleted()) {
                mKeys[i] = key;
                mValues[i] = value;
                return;
            }

            // Compacting a full array first may free room and avoid growth. The insertion point is
            // searched again because entries have moved.
            if (needsCompaction && mSize >= mKeys.length) {
                int n = mSize;
                int o = 0;
                long[] keys = mKeys;
                Object[] values = mValues;

                for (int j = 0; j < n; j++) {
                    Object val = values[j];
                    if (val != SparseArrayMarkers.deleted()) {
                        if (j != o) {
                            keys[o] = keys[j];
                            values[o] = val;
                            values[j] = null;
                        }
                        o++;
                    }
                }

                needsCompaction = false;
                mSize = o;
                i = ~CollectionArrays.binarySearch(mKeys, mSize, key);
            }

            if (mSize >= mKeys.length) {
                // New slots added by Arrays.copyOf hold 0 and null until used.
                int n = CollectionArrays.idealLongArraySize(mSize + 1);

                long[] nkeys = Arrays.copyOf(mKeys, n);
                Object[] nvalues = Arrays.copyOf(mValues, n);

                mKeys = nkeys;
                mValues = nvalues;
            }

            // Shifts the entries from i onward up one slot so the new pair can go at i. Appending
            // at the end needs no shift.
            if (mSize - i != 0) {
                ArrayCopies.copyLongs(mKeys, mKeys, i + 1, i, mSize);
                ArrayCopies.copyObjects(mValues, mValues, i + 1, i, mSize);
            }

            mKeys[i] = key;
            mValues[i] = value;
            mSize++;
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key) {
        int i = CollectionArrays.binarySearch(mKeys, mSize, key);

        if (i >= 0 && mValues[i] != SparseArrayMarkers.deleted()) {
            // The key stays in place so the keys stay sorted. The slot is dropped at the next
            // compaction or reused by put.
            mValues[i] = SparseArrayMarkers.deleted();
            needsCompaction = true;
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    public void removeAt(int index) {
        // Marks the slot at index as deleted in the same lazy way as remove. The index addresses
        // the current slot layout, which may still include deleted slots.
        if (mValues[index] != SparseArrayMarkers.deleted()) {
            mValues[index] = SparseArrayMarkers.deleted();
            needsCompaction = true;
        }
    }

    /**
     * Gets the number of key/value mappings contained in this map.
     */
    public int size() {
        if (needsCompaction) {
            int n = mSize;
            int o = 0;
            long[] keys = mKeys;
            Object[] values = mValues;

            for (int i = 0; i < n; i++) {
                Object val = values[i];
                if (val != SparseArrayMarkers.deleted()) {
                    if (i != o) {
                        keys[o] = keys[i];
                        values[o] = val;
                        values[i] = null;
                    }
                    o++;
                }
            }

            needsCompaction = false;
            mSize = o;
        }

        return mSize;
    }

    public Object valueAt(int index) {
        // As in keyAt, size() compacts first, so index counts only live entries. null is returned
        // if IndexErrors.report returns.
        if (index >= 0 && index < size()) {
            if (needsCompaction) {
                int n = mSize;
                int o = 0;
                long[] keys = mKeys;
                Object[] values = mValues;

                for (int i = 0; i < n; i++) {
                    Object val = values[i];
                    if (val != SparseArrayMarkers.deleted()) {
                        if (i != o) {
                            keys[o] = keys[i];
                            values[o] = val;
                            values[i] = null;
                        }
                        o++;
                    }
                }

                needsCompaction = false;
                mSize = o;
            }

            return mValues[index];
        }
        IndexErrors.report("Expected index to be within 0..size()-1, but was ", index);
        return null;
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // Twenty-eight characters per entry is only a starting capacity. size() above already
        // compacted, so mSize is the live count here.
        StringBuilder buffer = new StringBuilder(mSize * 28);
        buffer.append('{');
        for (int i=0; i<mSize; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself prints a placeholder instead of recursing into its own
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    public LongObjectMap() {
        // Mask 1 selects the default, so this map starts from a requested capacity of 10.
        this(0, 1, null);
    }

    // A capacity of 10 is used when bit 0 of defaultMask is set.
    public LongObjectMap(int initialCapacity, int defaultMask, ConstructorMarker marker) {
        this((defaultMask & 1) != 0 ? 10 : initialCapacity);
    }
}
