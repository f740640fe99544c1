/*
 * Builds path-based animation interpolators, either from two cubic Bézier control points or from a
 * Path, by forwarding to PathInterpolator through a nested holder.
 */
package unnamed;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class InterpolatorCompat {
    /**
     * The curve runs from (0,0) to (1,1), with (x1,y1) and (x2,y2) as its control points.
     */
    public static Interpolator createPathInterpolator(float x1, float y1, float x2, float y2) {
        return Api21Impl.createPathInterpolator(x1, y1, x2, y2);
    }

    /**
     * PathInterpolator requires the path to start at (0,0) and end at (1,1), and throws
     * IllegalArgumentException otherwise.
     */
    public static Interpolator createPathInterpolator(Path path) {
        return Api21Impl.createPathInterpolator(path);
    }

    public abstract static class Api21Impl {
        public static Interpolator createPathInterpolator(float x1, float y1, float x2, float y2) {
            return new PathInterpolator(x1, y1, x2, y2);
        }

        public static Interpolator createPathInterpolator(Path path) {
            return new PathInterpolator(path);
        }
    }
}
