/*
 * String list whose entries may be String, ByteSequence or byte[]. Entries are decoded to String
 * on read and the decoded value is written back when the bytes are valid UTF-8. Every mutator
 * calls ensureMutable first, and the shared EMPTY instance is frozen at class load. getRaw exposes
 * entries without decoding, and remove and set convert the old value through asString.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class LazyStringList2 extends AbstractProtoList implements ProtoList, RandomAccess {
    public static final LazyStringList2 EMPTY;
    public static final ProtoList UNMODIFIABLE_EMPTY;

    public final List elements;

    static {
        // EMPTY and UNMODIFIABLE_EMPTY are the same immutable instance.
        LazyStringList2 lazyStringList2 = new LazyStringList2();
        EMPTY = lazyStringList2;
        lazyStringList2.makeImmutable();
        UNMODIFIABLE_EMPTY = lazyStringList2;
    }

    public LazyStringList2() {
        this(10);
    }

    /**
     * Converts any stored entry form to a String. Anything that is neither String nor ByteSequence
     * is cast to byte[], so other types throw ClassCastException.
     */
    public static String asString(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof ByteSequence) {
            return ((ByteSequence) obj).toUtf8String();
        }
        return Utf8Utils.decodeBytes((byte[]) obj);
    }

    @Override
    public final void add(int i, Object obj) {
        // Only String values can be added; other types fail this cast before any change is made.
        String str = (String) obj;
        ensureMutable();
        this.elements.add(i, str);
        this.modCount++;
    }

    @Override
    public final boolean addAll(Collection collection) {
        return addAll(size(), collection);
    }

    @Override
    public final void clear() {
        ensureMutable();
        this.elements.clear();
        this.modCount++;
    }

    @Override
    public final List getAsUnmodifiableList() {
        return Collections.unmodifiableList(this.elements);
    }

    @Override
    public final ProtoList getAsUnmodifiableView() {
        // A mutable list is wrapped in a read-only view, while an already-immutable list is
        // returned as itself.
        return isMutable() ? new ReadOnlyList(this) : this;
    }

    @Override
    public final Object get(int i) {
        ByteSequence byteString;
        Object obj = this.elements.get(i);
        if (obj instanceof String) {
            return (String) obj;
        }
        // Cache the decoded string only when the underlying bytes are valid UTF-8.
        if (obj instanceof ByteSequence) {
            byteString = (ByteSequence) obj;
            String utf8String = byteString.toUtf8String();
            // Invalid UTF-8 is decoded again on every get, because caching a lossy string would
            // replace the original bytes.
            if (byteString.isUtf8()) {
                this.elements.set(i, utf8String);
            }
            return utf8String;
        }
        byte[] bArr = (byte[]) obj;
        String decodeBytes = Utf8Utils.decodeBytes(bArr);
        if (Utf8Utils.isValidUtf8(bArr)) {
            this.elements.set(i, decodeBytes);
        }
        return decodeBytes;
    }

    @Override
    public final Object getRaw(int i) {
        return this.elements.get(i);
    }

    @Override
    public final Object remove(int i) {
        ensureMutable();
        Object remove = this.elements.remove(i);
        this.modCount++;
        return asString(remove);
    }

    @Override
    public final Object set(int i, Object obj) {
        String str = (String) obj;
        ensureMutable();
        // Returns the replaced entry converted to a String, decoding it if it was stored as bytes.
        return asString(this.elements.set(i, str));
    }

    @Override
    public final int size() {
        return this.elements.size();
    }

    @Override
    public final CopyableList mutableCopyWithCapacity(int i) {
        // The requested capacity must be at least the current size, otherwise throwUnsupported is
        // called. The copy shares entry objects with this list but uses its own ArrayList.
        if (i >= size()) {
            ArrayList arrayList = new ArrayList(i);
            arrayList.addAll(this.elements);
            return new LazyStringList2(arrayList);
        }
        AssertionHelper.throwUnsupported();
        return null;
    }

    public LazyStringList2(int i) {
        this(new ArrayList(i));
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        ensureMutable();
        if (collection instanceof ProtoList) {
            // Another ProtoList is read through its unmodifiable list, so its raw entries,
            // including undecoded bytes, are copied as they are.
            collection = ((ProtoList) collection).getAsUnmodifiableList();
        }
        boolean addAll = this.elements.addAll(i, collection);
        this.modCount++;
        return addAll;
    }

    public LazyStringList2(ArrayList arrayList) {
        this.elements = arrayList;
    }
}
