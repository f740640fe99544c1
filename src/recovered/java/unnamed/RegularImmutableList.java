/*
 * Fixed-size list view over a shared array, starting at an offset.
 */
package unnamed;

import java.util.Objects;

public final class RegularImmutableList extends ConfigStatus {
    public final transient Object[] array;
    public final transient int offset;
    public final transient int size;

    public RegularImmutableList(Object[] objArr, int i, int i2) {
        this.array = objArr;
        this.offset = i;
        this.size = i2;
    }

    @Override
    public final Object get(int i) {
        IndexChecker.checkIndex(i, this.size, "index");
        // Reads slot 2*i + offset; with offset 1, index 3 reads array[7]. A null slot is rejected.
        Object obj = this.array[i + i + this.offset];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.size;
    }
}
