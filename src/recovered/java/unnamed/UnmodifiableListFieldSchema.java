/*
 * Handles list-typed fields reached by object and offset through FieldAccess. putLong freezes the
 * field's list in place. putObject merges the source object's list into the target's, first
 * replacing target lists that cannot be appended to.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnmodifiableListFieldSchema extends FieldAccessor {
    /**
     * Class of the JDK's unmodifiable list wrapper, used to recognise lists that are already
     * frozen.
     */
    public static final Class<?> UNMODIFIABLE_LIST_CLASS = Collections.unmodifiableList(Collections.emptyList()).getClass();

    @Override
    public final void putLong(Object target, long offset) {
        // A ProtoList is swapped for its own unmodifiable view, an already wrapped list is left
        // untouched, and anything else is wrapped.
        List<?> list = (List) FieldAccess.getObject(target, offset);
        if (list instanceof ProtoList) {
            list = ((ProtoList) list).getUnmodifiableView();
        } else if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(list.getClass())) {
            return;
        } else {
            list = Collections.unmodifiableList(list);
        }
        FieldAccess.putObject(target, offset, list);
    }

    @Override
    public final void putObject(Object target, Object source, long offset) {
        List other = getList(source, offset);
        int size = other.size();
        List merged = getList(target, offset);
        // An empty target is replaced by a fresh list sized for the source. Unmodifiable or
        // ReadOnlyList targets are copied into a growable list of the combined size.
        if (merged.isEmpty()) {
            merged = merged instanceof ProtoList ? new LazyStringList2(size) : new ArrayList(size);
            FieldAccess.putObject(target, offset, merged);
        } else if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(merged.getClass())) {
            ArrayList arrayList = new ArrayList(merged.size() + size);
            arrayList.addAll(merged);
            FieldAccess.putObject(target, offset, arrayList);
            merged = arrayList;
        } else if (merged instanceof ReadOnlyList) {
            LazyStringList2 lazyStringList = new LazyStringList2(merged.size() + size);
            lazyStringList.addAll((ReadOnlyList) merged);
            FieldAccess.putObject(target, offset, lazyStringList);
            merged = lazyStringList;
        }
        int mergedSize = merged.size();
        int otherSize = other.size();
        // E.g. target [a] and source [b, c] give [a, b, c]. When the target was empty, mergedSize
        // is 0, so the field is set to the source's own list object instead.
        if (mergedSize > 0 && otherSize > 0) {
            merged.addAll(other);
        }
        if (mergedSize > 0) {
            other = merged;
        }
        FieldAccess.putObject(target, offset, other);
    }

    public UnmodifiableListFieldSchema() {
        super(null);
    }

    public UnmodifiableListFieldSchema(FieldSchemaTag tag) {
        this();
    }

    public static <E> List<E> getList(Object target, long offset) {
        return (List) FieldAccess.getObject(target, offset);
    }
}
