/*
 * Builds its base processor from the defaults that SessionDefaults.create() returns.
 */
package unnamed;

public final class DefaultSessionHolder extends SeamlessProcessor implements MessageAccessor {

    public DefaultSessionHolder(final SessionConfig config) {
        super(SessionDefaults.create());
    }
}
