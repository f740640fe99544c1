/*
 * Extends zf4, passing the value of n84.F() to the superclass constructor.
 */
package unnamed;

public final class ProviderBridge extends zf4 implements uh4 {
    public ProviderBridge(k84 marker) {
        super(n84.F());
    }
}
