/*
 * Loads and stores item lists per ItemSource; EMPTY is a loader that always returns
 * ListUtils.emptyList() and discards whatever is stored.
 */
package unnamed;

import java.util.List;

public interface ItemLoader {

    List load(ItemSource source);

    void store(ItemSource source, List list);

    final class Holder {

        public static final Holder INSTANCE = new Holder();

        public static final class EmptyItemLoader implements ItemLoader {

            @Override
            public List load(ItemSource source) {
                return ListUtils.emptyList();
            }

            @Override
            public void store(ItemSource source, List list) {
                // Items are discarded
            }
        }
    }

    Holder SHARED = Holder.INSTANCE;
    ItemLoader EMPTY = new Holder.EmptyItemLoader();
}
