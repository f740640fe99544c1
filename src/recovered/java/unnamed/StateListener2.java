/*
 * Single-method callback that takes a p33 source and a boolean flag.
 */
package unnamed;

public interface StateListener2 {
    void onStateChanged(p33 source, boolean flag);
}
