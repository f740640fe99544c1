/*
 * Builder-style wrapper seeded through zf4 with SettingsMessage's shared default instance.
 */
package unnamed;

public final class SettingsWrapper extends zf4 implements uh4 {
    public SettingsWrapper(SettingsBuilderTag settings) {
        super(SettingsMessage.getDefaultInstance());
    }
}
