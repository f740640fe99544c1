/*
 * Attaches a ViewTagData to a view under the ViewIds.TAG_KEY key.
 */
package unnamed;

import android.view.View;

public abstract class ViewTagUtils2 {

    public static final void bindTag(View view, ViewTagData data) {
        view.setTag(ViewIds.TAG_KEY, data);
    }
}
