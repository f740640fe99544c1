/*
 * Combines lq and y72 and exposes a further y72 through getDelegate.
 */
package unnamed;

public interface Delegate extends lq, y72 {

    y72 getDelegate();

}
