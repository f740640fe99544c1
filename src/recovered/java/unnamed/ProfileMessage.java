/*
 * Constructs its zf4 parent from dl4.F(), whatever argument it receives.
 */
package unnamed;

public final class ProfileMessage extends zf4 implements uh4 {
    public ProfileMessage(jj4 accessMarker) {
        super(dl4.F());
    }
}
