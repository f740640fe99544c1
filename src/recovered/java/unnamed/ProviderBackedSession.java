package unnamed;

public final class ProviderBackedSession extends AbstractBinding implements MessageLiteOrBuilder {

    /**
     * Wraps the SessionDefaults default instance; the provider argument is not used.
     */
    public ProviderBackedSession(SessionProvider provider) {
        super(SessionDefaults.getDefaultInstance());
    }
}
