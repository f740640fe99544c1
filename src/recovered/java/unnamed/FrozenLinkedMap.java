/*
 * Insertion-ordered map that can be frozen. clear, put, putAll, remove and mergeFrom each call
 * ensureMutable first, which calls UnsupportedOps.fail once makeImmutable has cleared the flag.
 * put and putAll also pass every key and value to InternalUtil.checkNotNull. equals and hashCode
 * compare byte[] values by content rather than identity. EMPTY is one shared instance frozen
 * during class initialization, and mutableCopy gives callers a fresh mutable map.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FrozenLinkedMap extends LinkedHashMap {
    public static final FrozenLinkedMap EMPTY;
    public boolean mutable;

    /**
     * A null obj is an instance of neither type, so it reaches obj.hashCode() and throws
     * NullPointerException.
     */
    public static int valueHashCode(Object obj) {
        if (obj instanceof byte[]) {
            return InternalUtil.hashBytes((byte[]) obj);
        }
        if (!(obj instanceof Sized)) {
            return obj.hashCode();
        }
        UnsupportedOps.fail();
        return 0;
    }

    public static FrozenLinkedMap emptyMap() {
        return EMPTY;
    }

    @Override
    public final void clear() {
        ensureMutable();
        super.clear();
    }

    @Override
    public final Set<Map.Entry<Object, Object>> entrySet() {
        return isEmpty() ? Collections.emptySet() : super.entrySet();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Map)) {
            return false;
        }
        Map map = (Map) obj;
        if (this != map) {
            if (size() != map.size()) {
                return false;
            }
            for (Map.Entry entry : entrySet()) {
                if (!map.containsKey(entry.getKey())) {
                    return false;
                }
                Object value = entry.getValue();
                Object otherValue = map.get(entry.getKey());
                // Two distinct arrays holding {1, 2} count as equal here. A byte[] paired with a
                // value of any other type falls to equals, which for arrays is identity.
                if ((value instanceof byte[]) && (otherValue instanceof byte[])) {
                    if (!Arrays.equals((byte[]) value, (byte[]) otherValue)) {
                        return false;
                    }
                } else if (!value.equals(otherValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Iterator it = entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            int keyHash = valueHashCode(entry.getKey());
            // Each entry adds keyHash ^ valueHash, so the sum does not depend on iteration order,
            // and int overflow simply wraps.
            i += valueHashCode(entry.getValue()) ^ keyHash;
        }
        return i;
    }

    public final void mergeFrom(FrozenLinkedMap frozenLinkedMap) {
        ensureMutable();
        if (!frozenLinkedMap.isEmpty()) {
            putAll(frozenLinkedMap);
        }
    }

    public final FrozenLinkedMap mutableCopy() {
        // The copy is mutable even when this map is frozen, as EMPTY is. An empty source yields a
        // new empty map rather than EMPTY.
        return isEmpty() ? new FrozenLinkedMap() : new FrozenLinkedMap(this);
    }

    public FrozenLinkedMap() {
        this.mutable = true;
    }

    public FrozenLinkedMap(Map map) {
        super(map);
        this.mutable = true;
    }

    public final void makeImmutable() {
        this.mutable = false;
    }

    public final boolean isMutable() {
        return this.mutable;
    }

    public final void ensureMutable() {
        if (!this.mutable) {
            UnsupportedOps.fail();
        }
    }

    @Override
    public final Object put(Object obj, Object value) {
        ensureMutable();
        InternalUtil.checkNotNull(obj);
        InternalUtil.checkNotNull(value);
        return super.put(obj, value);
    }

    @Override
    public final void putAll(Map map) {
        ensureMutable();
        for (Object obj : map.keySet()) {
            InternalUtil.checkNotNull(obj);
            InternalUtil.checkNotNull(map.get(obj));
        }
        super.putAll(map);
    }

    @Override
    public final Object remove(Object obj) {
        ensureMutable();
        return super.remove(obj);
    }

    static {
        // EMPTY is frozen right after creation, so code sharing it cannot add entries through the
        // checked methods.
        FrozenLinkedMap frozenLinkedMap = new FrozenLinkedMap();
        EMPTY = frozenLinkedMap;
        frozenLinkedMap.makeImmutable();
    }
}
