package unnamed;

/**
 * Keeps the client ApiClientFactory last built; nothing in the app reads it yet.
 */
public final class ClientHolder {

    public static volatile ApiClient client;

    public static void install(ApiClient apiClient) {
        client = apiClient;
    }
}
