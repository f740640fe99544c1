/*
 * Callback pair told when a Drawable is shown and when it is hidden.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableListener {
    void onDrawableShown(Drawable view);

    void onDrawableHidden(Drawable view);
}
