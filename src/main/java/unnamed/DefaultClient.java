package unnamed;

/**
 * The backend client built ahead of time for any other package (see ClientFactory2).
 */
public class DefaultClient extends ApiClient {

    public DefaultClient() {
        super(false);
    }
}
