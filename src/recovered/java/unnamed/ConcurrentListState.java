/*
 * Wraps the current ListState in one volatile field that is swapped by compare-and-set. Each
 * operation tries its action on the state it reads, and when that state reports it is used up,
 * moves the field to nextState and retries.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class ConcurrentListState {
    public static final AtomicReferenceFieldUpdater CUR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(ConcurrentListState.class, Object.class, "_cur");
    private volatile Object _cur;

    public ConcurrentListState(boolean flag) {
        this._cur = new ListState(8, flag);
    }

    public final boolean addIfRoom(Object element) {
        while (true) {
            ListState listState = (ListState) CUR_UPDATER.get(this);
            // 0 means added; 1 advances to nextState and retries; 2 gives false; any other value
            // retries on a fresh read. A failed CAS is harmless, as another thread already moved
            // the field.
            int result = listState.tryAddLast(element);
            if (result != 0) {
                if (result == 1) {
                    CUR_UPDATER.compareAndSet(this, listState, listState.nextState());
                } else {
                    if (result == 2) {
                        return false;
                    }
                    continue;
                }
            } else {
                return true;
            }
        }
    }

    public final void close() {
        while (true) {
            ListState listState = (ListState) CUR_UPDATER.get(this);
            if (listState.isClosed()) {
                return;
            } else {
                CUR_UPDATER.compareAndSet(this, listState, listState.nextState());
            }
        }
    }

    public final int size() {
        return ((ListState) CUR_UPDATER.get(this)).size();
    }

    public final Object removeFirstOrNull() {
        while (true) {
            ListState listState = (ListState) CUR_UPDATER.get(this);
            Object first = listState.removeFirst();
            // REMOVED marks a state that can no longer serve removals, so the field advances and
            // the read repeats.
            if (first != ListState.REMOVED) {
                return first;
            }
            CUR_UPDATER.compareAndSet(this, listState, listState.nextState());
        }
    }
}
