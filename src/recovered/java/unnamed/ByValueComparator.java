/*
 * Orders Map.Entry objects by their values in ascending order. The values must be Integers: any
 * other type throws ClassCastException and a null value throws NullPointerException.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class ByValueComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Map.Entry firstEntry = (Map.Entry)first;
        Map.Entry secondEntry = (Map.Entry)second;
        SorterConfig config = EntrySorter.config;
        return ((Integer)firstEntry.getValue()).compareTo((Integer)secondEntry.getValue());
    }
}
