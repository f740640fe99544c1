/*
 * Node of a concurrent doubly linked list whose links are changed through atomic field updaters.
 * The next link holds null until a node is appended or the node is closed, then a node or the
 * closed marker. addIfAbsent and markRemoved both succeed only from null, so appending and closing
 * exclude each other. removeFromList splices the node out by linking its nearest live neighbours;
 * subclasses define isRemoved.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class ListNode {
    private volatile Object _next;
    private volatile Object _prev;

    public abstract boolean isRemoved();

    /**
     * The updaters give compare-and-set access to the private volatile links without a separate
     * atomic object per node.
     */
    public static final AtomicReferenceFieldUpdater PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "_prev");
    public static final AtomicReferenceFieldUpdater NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "_next");

    public ListNode(ListNode listNode) {
        this._prev = listNode;
    }

    public final Object getNextRaw() {
        return NEXT_UPDATER.get(this);
    }

    public final ListNode getPrevNode() {
        return (ListNode) PREV_UPDATER.get(this);
    }

    /**
     * A null link and the closed marker both come back as null, so callers cannot tell a closed
     * node from one without a successor.
     */
    public final ListNode getNextNode() {
        Object nextRaw = readNext(this);
        if (nextRaw == ListMarkers.closedMarker()) {
            return null;
        }
        return (ListNode) nextRaw;
    }

    public final void clearPrev() {
        // lazySet is an ordered write that other threads may see later than they would see a
        // volatile write.
        PREV_UPDATER.lazySet(this, null);
    }

    public final boolean isNextNull() {
        return getNextNode() == null;
    }

    // Links the nearest live neighbours to each other, retrying while either of them is removed meanwhile.
    public final void removeFromList() {
        // Returns at once when there is no successor or the node is closed; findLiveNext below
        // needs a successor to exist.
        if (isNextNull()) {
            return;
        }
        while (true) {
            ListNode livePrev = findLivePrev();
            ListNode liveNext = findLiveNext();
            Object currentPrev;
            do {
                // Retries until the successor's back link is swapped to the live predecessor; a
                // back link that is null stays null.
                currentPrev = PREV_UPDATER.get(liveNext);
            } while (!PREV_UPDATER.compareAndSet(liveNext, currentPrev, currentPrev == null ? null : livePrev));
            if (livePrev != null) {
                // The forward link is written with a plain volatile set, not compare-and-set.
                NEXT_UPDATER.set(livePrev, liveNext);
            }
            // A removed successor is accepted when it has no successor of its own, since there is
            // nothing further to link to.
            if ((!liveNext.isRemoved() || liveNext.isNextNull()) && (livePrev == null || !livePrev.isRemoved())) {
                return;
            }
        }
    }

    public static final Object readNext(ListNode listNode) {
        return listNode.getNextRaw();
    }

    /**
     * Skips removed nodes going forward, but stops at the last node even if that node is removed.
     */
    public final ListNode findLiveNext() {
        ListNode nextNode;
        ListNode nextNode2 = getNextNode();
        while (nextNode2.isRemoved() && (nextNode = nextNode2.getNextNode()) != null) {
            nextNode2 = nextNode;
        }
        return nextNode2;
    }

    /**
     * Skips removed nodes going backward and returns null when it runs past the start of the list.
     */
    public final ListNode findLivePrev() {
        ListNode prevNode = getPrevNode();
        while (prevNode != null && prevNode.isRemoved()) {
            prevNode = (ListNode) PREV_UPDATER.get(prevNode);
        }
        return prevNode;
    }

    public final boolean addIfAbsent(ListNode listNode) {
        return NEXT_UPDATER.compareAndSet(this, null, listNode);
    }

    /**
     * Fails if a successor was already appended or the node was already closed.
     */
    public final boolean markRemoved() {
        return NEXT_UPDATER.compareAndSet(this, null, ListMarkers.closedMarker());
    }
}
