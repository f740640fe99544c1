/*
 * Subclass of c5.a whose b builds an fr5 from the context, looper, settings and both listeners,
 * leaving options unused.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class ClientFactory extends c5.a {
    @Override
    public final c5.f b(Context context, Looper looper, tj settings, Object options, jk0.a connectedListener, jk0.b connectionFailedListener) {
        return new fr5(context, looper, settings, connectedListener, connectionFailedListener);
    }
}
