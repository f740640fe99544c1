/*
 * All instances compare equal and hash by class alone, so any one serves as the same key.
 */
package unnamed;

public final class SingletonKey2 implements c5.d {
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof SingletonKey2;
    }

    @Override
    public final int hashCode() {
        return gd1.b(SingletonKey2.class);
    }
}
