/*
 * Starts the AbstractBinding from FeatureConfigMessage's default instance at construction.
 */
package unnamed;

public final class SettingsBuilderExtra extends AbstractBinding implements uh4 {
    public SettingsBuilderExtra(pe3 marker) {
        super(FeatureConfigMessage.getDefaultInstance());
    }
}
