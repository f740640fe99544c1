/*
 * A list of strings whose slots may hold a String, an rm5 or a byte[], each converted to String on
 * read. get writes the converted String back into its slot when rm5.v or cs5.h returns true.
 * Mutators call f() before touching the backing list, and add, addAll, remove, clear and H bump
 * modCount afterwards. c() exposes the raw list read-only, h() returns a raw slot, and EMPTY is a
 * shared instance on which zzb() runs at class load.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * RandomAccess fits because every constructor path backs the list with an ArrayList, so indexed
 * get is cheap.
 */
public final class LazyStringList extends fl5 implements ut5, RandomAccess{
    public static final LazyStringList EMPTY;
    static {
        LazyStringList lazyStringList = new LazyStringList();
        EMPTY = lazyStringList;
        lazyStringList.zzb();
    }
    public static final ut5 EMPTY_VIEW = EMPTY;

    public LazyStringList(int initialCapacity) {
        this(new ArrayList(initialCapacity));
    }

    public LazyStringList() {
        this(10);
    }

    public LazyStringList(ArrayList list) {
        this.list = list;
    }

    /**
     * Conversion used for the values returned by remove and set. Unlike get, it never writes back.
     * Anything that is not a String or an rm5 is cast to byte[], so any other element type throws
     * ClassCastException.
     */
    public static String asString(Object object) {
        if (object instanceof String) {
            return (String)object;
        }
        if (object instanceof rm5) {
            rm5 byteString = (rm5) object;
            return byteString.t();
        }
        byte[] bArray = (byte[]) object;
        return cs5.i(bArray);
    }

    @Override
    public final void H(rm5 byteString) {
        this.f();
        this.list.add((Object)byteString);
        ++this.modCount;
    }

    @Override
    public final us5 a(int capacity) {
        // The requested capacity must be at least the current size. The copy keeps the same
        // elements in the same order, and a smaller capacity calls q72.a() and returns null.
        if (capacity >= this.size()) {
            ArrayList arrayList = new ArrayList(capacity);
            arrayList.addAll(this.list);
            return new LazyStringList(arrayList);
        }
        q72.a();
        return null;
    }

    @Override
    public final void add(int index, Object object) {
        // The cast happens before f() and before the list changes, so a non-String argument throws
        // ClassCastException and leaves the list untouched.
        String value = (String) object;
        this.f();
        this.list.add(index, (Object)value);
        ++this.modCount;
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        this.f();
        Object object = collection;
        // An ut5 source is read through its c() view, so its raw elements (strings, rm5 values or
        // byte arrays) are copied without conversion.
        if (object instanceof ut5) {
            ut5 lazyStringList = (ut5) object;
            object = lazyStringList.c();
        }
        // As with ArrayList.addAll, this returns false only when the source collection was empty.
        boolean bl = this.list.addAll(index, (Collection)object);
        ++this.modCount;
        return bl;
    }

    @Override
    public final List c() {
        return Collections.unmodifiableList(this.list);
    }

    @Override
    public final void clear() {
        this.f();
        this.list.clear();
        ++this.modCount;
    }

    @Override
    public final ut5 g() {
        // When zza() is true, callers receive an x06 wrapper around this list rather than the list
        // itself.
        return this.zza() ? new x06(this) : this;
    }

    @Override
    public final Object get(int index) {
        Object object = this.list.get(index);
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof rm5) {
            rm5 byteString = (rm5) object;
            String string = byteString.t();
            // The String is written back only when v() is true, so later reads of this index
            // return it directly. Otherwise each get converts the rm5 again.
            if (byteString.v()) {
                this.list.set(index, (Object)string);
            }
            return string;
        }
        byte[] bArray = (byte[]) object;
        String string = cs5.i(bArray);
        // The same rule applies to byte arrays: cs5.h decides whether the decoded String replaces
        // the array.
        if (cs5.h(bArray)) {
            this.list.set(index, (Object)string);
        }
        return string;
    }

    @Override
    public final Object h(int index) {
        return this.list.get(index);
    }

    @Override
    public final Object remove(int index) {
        this.f();
        Object object = this.list.remove(index);
        ++this.modCount;
        return LazyStringList.asString(object);
    }

    @Override
    public final Object set(int index, Object object) {
        String string = (String) object;
        this.f();
        // The new value must be a String. The element it replaces is returned converted to String.
        return LazyStringList.asString(this.list.set(index, string));
    }

    @Override
    public final int size() {
        return this.list.size();
    }

    @Override
    public final boolean addAll(Collection collection) {
        // Appends by inserting at index size().
        return this.addAll(this.size(), collection);
    }

    public final List list;
}
