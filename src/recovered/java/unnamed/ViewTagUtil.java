/*
 * Stores an owner on a view under the keyed tag pv1.a; the keyed setTag overload accepts only
 * resource IDs as keys.
 */
package unnamed;

import android.view.View;

public abstract class ViewTagUtil {
    public static final void setViewTag(View view, ox2 owner) {
        view.setTag(pv1.a, owner);
    }
}
