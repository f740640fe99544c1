package unnamed;

import java.util.Arrays;

/**
 * Growable ring of ResultMapper slots guarded by the pool's own lock. acquire creates the array
 * lazily and doubles it when every slot is taken. It then scans from nextIndex, creating missing
 * slots, until one accepts tryAllocate. release frees a slot under the lock, then resumes any
 * returned Disposables after leaving it.
 */
public abstract class ObjectPool {

    public ResultMapper[] pool;
    public int inUse;
    public int nextIndex;

    public abstract ResultMapper createItem();

    public abstract ResultMapper[] createArray(int size);

    public final ResultMapper[] getPool() {
        return this.pool;
    }

    public final ResultMapper acquire() {
        ResultMapper slot;
        synchronized (this) {
            ResultMapper[] pool = this.pool;
            if (pool == null) {
                // The first acquire allocates two slots through the subclass's createArray.
                pool = this.createArray(2);
                this.pool = pool;
            } else if (this.inUse >= pool.length) {
                // Doubling keeps the old slots and adds nulls that are filled on demand, for
                // example 2 slots grow to 4.
                pool = Arrays.copyOf(pool, pool.length * 2);
                this.pool = pool;
            }

            int index = this.nextIndex;

            // The scan wraps to 0 past the end, so slots before nextIndex are also tried.
            do {
                slot = pool[index];
                if (slot == null) {
                    slot = this.createItem();
                    pool[index] = slot;
                }

                ++index;
                if (index >= pool.length) {
                    index = 0;
                }

                slot.getClass();
            } while (!slot.tryAllocate(this));

            // The next search starts just past the slot handed out.
            this.nextIndex = index;
            ++this.inUse;
        }

        return slot;
    }

    public final void release(ResultMapper slot) {
        Disposable[] disposables;
        synchronized (this) {
            --this.inUse;
            if (this.inUse == 0) {
                // When nothing is in use, scanning restarts from slot 0.
                this.nextIndex = 0;
            }

            slot.getClass();
            disposables = slot.free(this);
        }

        // Resuming happens outside synchronized, so resumed code never runs while holding the pool
        // lock.
        int count = disposables.length;

        for (int i = 0; i < count; ++i) {
            Disposable disposable = disposables[i];
            if (disposable != null) {
                Result.Companion companion = Result.Companion;
                disposable.resume(Result.of(TraceName.INSTANCE));
            }
        }
    }
}
