/*
 * Constructs its zf4 parent from bl3.F(), whatever argument it receives.
 */
package unnamed;

public final class SettingsMessage extends zf4 implements uh4 {
    public SettingsMessage(zk3 accessMarker) {
        super(bl3.F());
    }
}
