/*
 * A random-access list that can be frozen, reports whether it is mutable, and copies itself with a
 * given capacity.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public interface ProtoList extends List, RandomAccess {

    void makeImmutable();

    boolean isMutable();

    ProtoList mutableCopyWithCapacity(int size);
}
