/*
 * Starts the AbstractBinding from SettingsMessage4's default instance at construction.
 */
package unnamed;

public final class SettingsBuilder2 extends AbstractBinding implements uh4 {
    public SettingsBuilder2(fe3 marker) {
        super(SettingsMessage4.getDefaultInstance());
    }
}
