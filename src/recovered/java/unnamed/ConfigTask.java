/*
 * Passes ConfigMessage's default instance to the AbstractBinding constructor and stores nothing
 * else.
 */
package unnamed;

public final class ConfigTask extends AbstractBinding implements MessageLiteOrBuilder {
    public ConfigTask(ConfigTaskToken token) {
        super(ConfigMessage.getDefaultInstance());
    }
}
