/*
 * Callback that receives a result holder together with a fragment.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(ResultHolder resultHolder, Fragment fragment);
}
