/*
 * Holds a companion whose create method wraps the given Android Context in a new
 * ContextRuntimeImpl; the marker constructor just delegates to the no-argument one.
 */
package unnamed;

import android.content.Context;

public abstract class RuntimeFactory {
    public static final Companion COMPANION = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public final ContextRuntime create(Context context) {
            return new ContextRuntimeImpl(context);
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
