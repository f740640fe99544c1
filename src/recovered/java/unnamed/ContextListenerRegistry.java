/*
 * Keeps a set of listeners that receive a Context. A new listener is called at once if a context
 * is already stored, and every registered listener is called each time a context is set.
 */
package unnamed;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextListenerRegistry {
    public volatile Context appContext;
    /**
     * Copy-on-write, so setContext can iterate while other threads add listeners.
     */
    public final Set<oe1> listeners = new CopyOnWriteArraySet();

    public final void addListener(oe1 listener) {
        Context context = this.appContext;
        if (context != null) {
            listener.a(context);
        }
        this.listeners.add(listener);
    }

    public final void setContext(Context context) {
        this.appContext = context;
        for (oe1 listener : this.listeners) {
            listener.a(context);
        }
    }

    public final void clearContext() {
        // Only drops the stored context; no listener is notified.
        this.appContext = null;
    }
}
