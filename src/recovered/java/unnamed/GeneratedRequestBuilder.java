/*
 * Builder bound to the default SettingsMessage3 instance.
 */
package unnamed;

public final class GeneratedRequestBuilder extends AbstractBinding implements MessageLiteOrBuilder {
    public GeneratedRequestBuilder(SettingsOptions3 settingsOptions3) {
        super(SettingsMessage3.getDefaultInstance());
    }
}
