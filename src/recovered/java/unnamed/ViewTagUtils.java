package unnamed;

import android.view.View;

/**
 * Stores a value on a view under a fixed tag key.
 */
public abstract class ViewTagUtils {

    public static final void setViewTag(View view, ViewTagValue tagValue) {
        view.setTag(ViewTagKeys.tagKey, tagValue);
    }
}
