package unnamed;

public final class ProviderBackedHandler extends AbstractBinding implements MessageLiteOrBuilder {

    /**
     * Wraps the ConfigMessage default instance; the provider argument is not used.
     */
    public ProviderBackedHandler(HandlerProvider provider) {
        super(ConfigMessage.getDefaultInstance());
    }
}
