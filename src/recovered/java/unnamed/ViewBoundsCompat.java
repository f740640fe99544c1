/*
 * Sets a view's bounds through View.setLeftTopRightBottom while that method is available.
 */
package unnamed;

import android.view.View;

public abstract class ViewBoundsCompat extends ViewMatrixHelper {

    public static boolean canUseSetLeftTopRightBottom = true;

    @Override
    public void applyBounds(View view, int left, int top, int right, int bottom) {
        if (canUseSetLeftTopRightBottom) {
            try {
                view.setLeftTopRightBottom(left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                // The flag is static, so after the first NoSuchMethodError every later applyBounds
                // call, in any instance, does nothing.
                canUseSetLeftTopRightBottom = false;
            }
        }
    }
}
