package unnamed;

/**
 * Provides access to a client.
 */
public interface ClientProvider {
    /**
     * Returns the client instance.
     */
    ServiceClient getClient();
}
