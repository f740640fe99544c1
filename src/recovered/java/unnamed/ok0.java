/*
 * Abstract pk0 subclass that re-exposes pk0.a as f and forwards c(Context) to pk0.c.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

public abstract class ok0 extends pk0 {
    public static final int f = pk0.a;

    public static Resources c(Context context) {
        return pk0.c(context);
    }
}
