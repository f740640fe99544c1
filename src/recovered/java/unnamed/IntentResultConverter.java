/*
 * Input and output conversion for an Intent-based request. The input Intent passes through
 * unchanged after null checks, and a result code and Intent are wrapped together in an x2.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class IntentResultConverter extends z2 {
    public static final IntentResultConverter.Companion Companion = new IntentResultConverter.Companion(null);

    @Override
    public Intent a(Context context, Object obj) {
        return validateIntent(context, (Intent)obj);
    }

    @Override
    public x2 c(int i, Intent intent) {
        return new x2(i, intent);
    }

    /**
     * Throws NullPointerException if context or intent is null; otherwise returns the same intent
     * object.
     */
    public Intent validateIntent(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        return intent;
    }

    public static final class Companion {
        public Companion(ew marker) {
            this();
        }

        public Companion() {
        }
    }
}
