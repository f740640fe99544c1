/*
 * Forwards matrix transforms to the View methods. After the first NoSuchMethodError, a flag is set
 * so that later calls skip the method and leave the matrix unchanged.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;

public abstract class ViewMatrixHelper extends ViewUtilsBase {
    /**
     * These flags are static, so a single failure disables the call for every instance.
     */
    public static boolean transformLocalSupported = true;
    public static boolean transformGlobalSupported = true;

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        if (transformGlobalSupported) {
            try {
                view.transformMatrixToGlobal(matrix);
            } catch (NoSuchMethodError e) {
                transformGlobalSupported = false;
            }
        }
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        if (transformLocalSupported) {
            try {
                view.transformMatrixToLocal(matrix);
            } catch (NoSuchMethodError e) {
                transformLocalSupported = false;
            }
        }
    }
}
