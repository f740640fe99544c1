/*
 * A raw List that also exposes an underlying object through getRaw.
 */
package unnamed;

import java.util.List;

public interface ItemList extends List {
    Object getRaw();
}
