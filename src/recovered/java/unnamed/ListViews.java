/*
 * Wraps a list with a Transform, choosing the random-access wrapper when the list implements
 * RandomAccess and the sequential one otherwise.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public abstract class ListViews {
    public static List transformList(List list, Transform transform) {
        if (list instanceof RandomAccess) {
            return new RandomAccessTransformList(list, transform);
        }

        return new SequentialTransformList(list, transform);
    }
}
