package unnamed;

/**
 * The backend client built ahead of time for any other package (see ApiClientFactory).
 */
public class DefaultClient extends ApiClient {

    public DefaultClient() {
        super(false);
    }
}
