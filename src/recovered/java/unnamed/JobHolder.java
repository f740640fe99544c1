/*
 * List node tied to a JobCore; setJob must run before getJob, dispose or toString, which otherwise
 * go to throwUninitialized. Disposing removes this node from its job; the node always reports
 * active and has no list of its own.
 */
package unnamed;

public abstract class JobHolder extends ListNode implements Disposable, IncompleteState {
    public JobCore job;

    public final JobCore getJob() {
        JobCore jobCore = this.job;
        if (jobCore != null) {
            return jobCore;
        }
        ObjectUtils2.throwUninitialized("job");
        return null;
    }

    public final void setJob(JobCore jobCore) {
        this.job = jobCore;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void dispose() {
        getJob().removeNode(this);
    }

    @Override
    public HandlerList getList() {
        return null;
    }

    @Override // java.lang.Object
    public String toString() {
        return ObjectStrings.getSimpleClassName(this) + '@' + ObjectStrings.identityHash(this) + "[job@" + ObjectStrings.identityHash(getJob()) + ']';
    }
}
