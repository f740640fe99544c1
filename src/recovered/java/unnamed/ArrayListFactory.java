/*
 * Returns the four arguments, in order, as a list from ObjectLists.of.
 */
package unnamed;

import java.util.List;

public abstract class ArrayListFactory {

    public static List listOf(Object obj, Object obj2, Object obj3, Object obj4) {
        return ObjectLists.of(new Object[]{obj, obj2, obj3, obj4});
    }
}
