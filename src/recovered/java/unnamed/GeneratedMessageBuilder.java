/*
 * Builder bound to the default SettingsMessage4 instance.
 */
package unnamed;

public final class GeneratedMessageBuilder extends AbstractBinding implements MessageLiteOrBuilder {
    public GeneratedMessageBuilder(SettingsOptions settingsOptions) {
        super(SettingsMessage4.getDefaultInstance());
    }
}
