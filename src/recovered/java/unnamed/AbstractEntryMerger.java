/*
 * Base type that writes a map entry through a FieldWriter and accepts a settable value.
 */
package unnamed;

import java.util.Map;

public abstract class AbstractEntryMerger {
    public abstract void mergeEntry(FieldWriter fieldWriter, Map.Entry entry);

    public abstract void setValue(Object obj);
}
