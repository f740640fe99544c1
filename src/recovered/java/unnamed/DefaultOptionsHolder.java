/*
 * Wraps the default config message instance; the options argument is not used.
 */
package unnamed;

public final class DefaultOptionsHolder extends AbstractBinding implements ProtoConfigMessageOrBuilder {
    public DefaultOptionsHolder(Options options) {
        super(ProtoConfigMessage.getDefaultInstance());
    }

}
