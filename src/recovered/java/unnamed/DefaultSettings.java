/*
 * Builder-style options object seeded with the shared default DefaultSettingsMessage instance.
 */
package unnamed;

public final class DefaultSettings extends BaseOptions implements MessageLiteOrBuilder {
   public DefaultSettings(BuilderToken token) {
      super(DefaultSettingsMessage.getDefaultInstance());
   }
}
