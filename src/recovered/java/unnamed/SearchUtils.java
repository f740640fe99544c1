package unnamed;

/**
 * Binary search over int keys, used to find the position of a group id in an IndexTable.
 */
public abstract class SearchUtils {
    // Returns the index of key, or -(insertion point) - 1 if it is absent.
    public static final int binarySearch(int[] ints, int key, int fromIndex, int toIndex) {
        ints.getClass();

        int endIndex = toIndex - 1;
        while (fromIndex <= endIndex) {
            // The addition binds before >>>, and the unsigned shift still gives the right midpoint
            // if the sum overflows int.
            int midIndex = fromIndex + endIndex >>> 1;
            int iVal = ints[midIndex];
            if (iVal < key) {
                fromIndex = midIndex + 1;
            } else if (iVal <= key) {
                return midIndex;
            } else {
                endIndex = midIndex - 1;
            }
        }

        return -fromIndex - 1;
    }

    public static final int findIndex(IndexTable table, int mutationGroupId) {
        table.getClass();
        int[] ints = table.getKeys();
        // The table is searched for id + 1, over the first entries-length keys.
        int key = mutationGroupId + 1;
        int index = binarySearch(ints, key, 0, table.getEntries().length);
        // ~index turns a miss into its insertion point. For keys [2, 5, 9], id 4 finds key 5 at 1,
        // while id 5 searches for 6, gets −3 and returns 2.
        return index >= 0 ? index : ~index;
    }
}
