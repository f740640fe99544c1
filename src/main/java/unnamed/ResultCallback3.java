/*
 * Callback with one method for errors and one for results, both untyped.
 */
package unnamed;

public interface ResultCallback3 {
    void onError(Object error);

    void onResult(Object result);
}
