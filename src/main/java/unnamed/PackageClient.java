package unnamed;

/**
 * The backend client built ahead of time for a game the app supports (see ApiClientFactory).
 */
public class PackageClient extends ApiClient {

    public PackageClient() {
        super(false);
    }
}
