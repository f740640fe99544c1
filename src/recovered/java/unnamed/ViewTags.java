package unnamed;

import android.view.View;

/**
 * setViewTag stores value on view under ResourceIds4.tagKey. A null view or value fails with
 * NullPointerException from getClass before the tag is set.
 */
public abstract class ViewTags {
    public static final void setViewTag(View view, TagValue value) {
        view.getClass();
        value.getClass();
        view.setTag(ResourceIds4.tagKey, value);
    }
}
