/*
 * Supplies ApiDefinition with its client: buildClient hands the context, looper, client config,
 * connection callbacks and failure listener to a ServiceClient constructor.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class ServiceClientFactory extends ApiDefinition.ClientBuilder {
    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object options,
            ApiConnection.Callbacks callbacks, ApiConnection.FailureListener failureListener) {
        // Creates a new ServiceClient for every call.
        return new ServiceClient(context, looper, clientConfig, callbacks, failureListener);
    }
}
