/*
 * Adapts a FailureHandler to ServiceConnector.ConnectionFailedListener by passing each connection
 * failure result straight through to it.
 */
package unnamed;

public final class ConnectionFailureForwarder implements ServiceConnector.ConnectionFailedListener {
    public final FailureHandler listener;

    public ConnectionFailureForwarder(FailureHandler listener) {
        this.listener = listener;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        this.listener.onConnectionFailed(connectionResult);
    }
}
