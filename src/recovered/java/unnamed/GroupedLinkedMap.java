/*
 * Groups values by key. Each key's values form a stack, and the key entries sit on a circular
 * doubly linked list around a sentinel head. get moves the key right after head and pops its
 * newest value. put places a new key right before head, the end that removeLast scans first.
 * removeLast pops from the nearest non-empty entry and drops empty entries along the way.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedLinkedMap {
     /**
      * Sentinel with a null key that is never removed; an empty map has head linked to itself.
      */
     public final LinkedEntry head = new LinkedEntry();
     /**
      * Map from key to list node; lookups rely on dp1's equals and hashCode.
      */
     public final Map entries = new HashMap();

    /**
     * An unknown key gets a new empty entry, so the result is null but the key is now listed. For
     * a known key the passed key is not stored and its a() is called instead.
     */
    public Object get(dp1 key) {
        LinkedEntry existing = (LinkedEntry) this.entries.get(key);
        LinkedEntry entry = existing;
        if (existing == null) {
            entry = new LinkedEntry(key);
            this.entries.put(key, entry);
        } else {
            key.a();
        }
        moveToFront(entry);
        return entry.removeLastValue();
    }

    /**
     * Right after head is the end that removeLast reaches last.
     */
    public final void moveToFront(LinkedEntry entry) {
        unlink(entry);
        entry.prev = this.head;
        entry.next = this.head.next;
        link(entry);
    }

    /**
     * Places the entry at head.prev, where removeLast starts scanning; unlinking a new self-linked
     * entry changes nothing.
     */
    public final void addToFront(LinkedEntry entry) {
        unlink(entry);
        entry.prev = this.head.prev;
        entry.next = this.head;
        link(entry);
    }

    /**
     * Leaves the entry's own pointers unchanged, which removeLast relies on when it steps to
     * entry.prev after unlinking.
     */
    public static void unlink(LinkedEntry entry) {
        LinkedEntry prev = entry.prev;
        prev.next = entry.next;
        entry.next.prev = prev;
    }

    /**
     * prev and next must already be set to the intended neighbours.
     */
    public static void link(LinkedEntry entry) {
        entry.next.prev = entry;
        entry.prev.next = entry;
    }

    public void put(dp1 key, Object value) {
        LinkedEntry existing = (LinkedEntry) this.entries.get(key);
        LinkedEntry entry = existing;
        if (existing == null) {
            entry = new LinkedEntry(key);
            addToFront(entry);
            this.entries.put(key, entry);
        } else {
            key.a();
        }
        entry.add(value);
    }

    /**
     * Walks from head.prev toward head. With entries A[] and then B[] placed before head, B is
     * scanned first; being empty, it is unlinked, removed from the map and its key's a() is
     * called, then A is checked. Returns null when every entry is empty.
     */
    public Object removeLast() {
        for (LinkedEntry entry = this.head.prev; !entry.equals(this.head); entry = entry.prev) {
            Object value = entry.removeLastValue();
            if (value != null) {
                return value;
            }
            unlink(entry);
            this.entries.remove(entry.key);
            ((dp1) entry.key).a();
        }
        return null;
    }

    @Override
    public String toString() {
        // Lists entries front to back as {key:count}; the trailing ", " is cut only when something
        // was appended, so an empty map prints "GroupedLinkedMap(  )".
        StringBuilder builder = new StringBuilder("GroupedLinkedMap( ");
        LinkedEntry entry = this.head.next;
        boolean    hasEntries   = false;
        while (true) {
            LinkedEntry head = this.head;
            if (entry.equals(head)) {
                break;
            }
            hasEntries = true;
            builder.append('{');
            builder.append(entry.key);
            builder.append(':');
            builder.append(entry.size());
            builder.append("}, ");
            entry = entry.next;
        }
        if (hasEntries) {
            builder.delete(builder.length() - 2, builder.length());
        }
        builder.append(" )");
        return builder.toString();
    }

     /**
      * List node that also holds its key's values; the value list is created on the first add.
      */
     public static class LinkedEntry {
        public final Object key;
        public LinkedEntry prev;
        public LinkedEntry next;
        public List    values;

        public LinkedEntry() {
            this(null);
        }

        /**
         * Self-linked so it can serve as the sentinel or be unlinked before it is inserted.
         */
        public LinkedEntry(Object key) {
            this.prev = this;
            this.next = this;
            this.key = key;
        }

        public void add(Object value) {
            if (this.values == null) {
                this.values = new ArrayList();
            }
            this.values.add(value);
        }

        /**
         * Pops the most recently added value. It returns null when there is none, so a stored null
         * looks the same as an empty entry.
         */
        public Object removeLastValue() {
            int size = size();
            if (size > 0) {
                return this.values.remove(size - 1);
            }
            return null;
        }

        public int size() {
            List list = this.values;
            int size;
            if (list != null) {
                size = list.size();
            } else {
                size = 0;
            }
            return size;
        }
    }
}
