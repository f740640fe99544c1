/*
 * Single-method callback that receives an exception reported by some operation.
 */
package unnamed;

public interface ExceptionCallback {
    void onError(Exception exception);
}
