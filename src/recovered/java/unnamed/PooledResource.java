/*
 * Wraps a Resource so it can be recycled only after it is unlocked. Wrappers come from a pool of
 * 20. obtain takes one and locks it around a resource. recycle only frees the inner resource and
 * returns the wrapper while unlocked; otherwise it sets recyclePending, and unlock carries the
 * recycle out.
 */
package unnamed;

public final class PooledResource implements Resource, Pools.Poolable {
    public static final ValueSelector POOL = Pools.newPool(20, (Pools.ObjectFactory)(new Pools.ObjectFactory() {
        @Override
        public PooledResource create() {
            return new PooledResource();
        }
    }));
    public Resource resource;
    public boolean locked;
    public boolean recyclePending;
    public final Releasable stateVerifier = Releasable.create();

    public static PooledResource obtain(Resource toWrap) {
        // The pooled wrapper is checked for null before init resets its flags.
        PooledResource result = (PooledResource) Checks2.checkNotNull((PooledResource) POOL.produce());
        result.init(toWrap);
        return result;
    }

    private void returnToPool() {
        // The reference is cleared before pooling, so an idle wrapper does not keep the recycled
        // resource reachable.
        this.resource = null;
        PooledResource.POOL.accepts(this);
    }

    public final void init(Resource resource) {
        this.recyclePending = false;
        this.locked = true;
        this.resource = resource;
    }

    @Override
    public int getSize() {
        return this.resource.getSize();
    }

    @Override
    public Class getResourceClass() {
        return this.resource.getResourceClass();
    }

    @Override
    public synchronized void recycle() {
        this.stateVerifier.release();
        this.recyclePending = true;
        // While locked, recycle only records the request.
        if (!this.locked) {
            this.resource.recycle();
            this.returnToPool();
        }
    }

    public synchronized void unlock() {
        this.stateVerifier.release();
        if (!this.locked) {
            // A second unlock without a new init throws.
            throw new IllegalStateException("Already unlocked");
        } else {
            this.locked = false;
            if (this.recyclePending) {
                // The deferred recycle runs now; synchronized is re-entrant, so this nested call
                // keeps the same lock.
                this.recycle();
            }
        }
    }

    @Override
    public Object get() {
        return this.resource.get();
    }

    @Override
    public Releasable getVerifier() {
        return this.stateVerifier;
    }
}
