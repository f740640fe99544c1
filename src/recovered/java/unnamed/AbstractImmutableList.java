/*
 * Memberless abstract list base; RandomAccess marks fast indexed access.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class AbstractImmutableList extends BaseList
        implements ProtoList, ListCapability, RandomAccess {

}
