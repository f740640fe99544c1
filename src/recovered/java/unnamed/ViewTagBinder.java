/*
 * Stores a ViewTag on a View under the key ResourceIds4.tagKey.
 */
package unnamed;

import android.view.View;

public abstract class ViewTagBinder {

    public static final void bindTag(View view, ViewTag tag) {
        view.setTag(ResourceIds4.tagKey, tag);
    }
}
