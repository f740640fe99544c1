/*
 * Random-access list that can be frozen in place or copied into a mutable list with a chosen
 * capacity.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public interface ProtoList2 extends List, RandomAccess {
    ProtoList2 mutableCopyWithCapacity(int i);

    boolean isModifiable();

    void makeImmutable();
}
