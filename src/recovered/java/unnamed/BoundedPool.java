/*
 * Fixed-capacity stack of reusable objects: release pushes onto the top and acquire pops the most
 * recent one. size counts the filled slots from index 0.
 */
package unnamed;

public class BoundedPool implements Pool {
    public int size;
    public final Object[] items;

    public BoundedPool(int i) {
        // Capacity must be positive; otherwise construction fails through Precondition.fail.
        if (i <= 0) {
            Precondition.fail("The max pool size must be > 0");
            throw null;
        }
        this.items = new Object[i];
    }

    @Override
    public boolean release(Object obj) {
        int i = this.size;
        Object[] objArr = this.items;
        // A full pool refuses the object and returns false, so the caller must dispose of it.
        if (i >= objArr.length) {
            return false;
        }
        objArr[i] = obj;
        this.size = i + 1;
        return true;
    }

    @Override
    public Object acquire() {
        int i = this.size;
        if (i <= 0) {
            return null;
        }
        int i2 = i - 1;
        Object[] objArr = this.items;
        Object obj = objArr[i2];
        // Clearing the vacated slot drops the pool's reference to the handed-out object. Example:
        // after releasing A then B, acquire returns B, then A, then null.
        objArr[i2] = null;
        this.size = i - 1;
        return obj;
    }

    @Override
    public void releaseAll(Object[] objArr, int i) {
        // The count is capped at the array length, and entries that find the pool full are dropped
        // without any signal.
        if (i > objArr.length) {
            i = objArr.length;
        }
        for (int i2 = 0; i2 < i; i2++) {
            Object obj = objArr[i2];
            int i3 = this.size;
            if (i3 < this.items.length) {
                this.items[i3] = obj;
                this.size = i3 + 1;
            }
        }
    }
}
