package unnamed;

/**
 * Node that records whether any job in its parent chain is flagged.
 */
public class AncestorFlagNode extends JobBase implements Completable {
    public final boolean cachedFlag;

    public AncestorFlagNode(JobApi job) {
        super(true);
        initParent(job);
        this.cachedFlag = hasFlaggedAncestor();
    }

    public final boolean hasFlaggedAncestor() {
        ParentLink holder = getParentLink();
        JobHolder childHandle = holder instanceof ChildLinkNode ? (ChildLinkNode) holder : null;
        if (childHandle == null) return false;
        JobBase job = childHandle.getJob();
        if (job == null) return false;

        // Walk up the parent chain until a flagged job is found or the chain ends.
        do {
            if (job.isFlagged()) {
                return true;
            }

            ParentLink parent = job.getParentLink();
            JobHolder next = parent instanceof ChildLinkNode ? (ChildLinkNode) parent : null;
            job = next == null ? null : next.getJob();
        } while (job != null);
        return false;
    }

    @Override
    public boolean isFlagged() {
        return cachedFlag;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

}
