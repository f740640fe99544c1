/*
 * Builder for SettingsParams that starts from its default instance.
 */
package unnamed;

public final class SettingsParamsBuilder extends zf4 implements uh4 {

    public SettingsParamsBuilder(BuilderMarker marker) {
        super(SettingsParams.getDefaultInstance());
    }
}
