/*
 * Contract for reusing objects: acquire one, then release one or many.
 */
package unnamed;

public interface Pool {
    Object acquire();

    boolean tryRelease(Object instance);

    void releaseAll(Object[] instances, int count);
}
