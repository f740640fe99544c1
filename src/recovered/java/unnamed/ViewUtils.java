/*
 * Static helpers for view transitions that forward each per-view operation to one implementation
 * chosen at class load: ViewUtilsApi29 on API 29 and above, ViewUtilsCompat below. Two Property
 * objects let animators drive a view's transition alpha and clip bounds. The overlay getters build
 * a new wrapper around the given view on every call.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

public abstract class ViewUtils {

    public static final Property TRANSLATION_ALPHA;
    public static final Property CLIP_BOUNDS;
    /**
     * Public and non-final, so assigning it redirects every later call that goes through impl.
     */
    public static ViewUtilsImpl impl;

    static {
        // Chosen once; the SDK level is not checked again afterwards.
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new ViewUtilsApi29();
        } else {
            impl = new ViewUtilsCompat();
        }

        // Reads and writes go through getTransitionAlpha and setTransitionAlpha, and therefore
        // through impl.
        TRANSLATION_ALPHA = new Property(Float.class, "translationAlpha") {
            public Float getValue(View view) {
                return ViewUtils.getTransitionAlpha(view);
            }

            public void setValue(View view, Float value) {
                // A null Float fails when it is unboxed for setTransitionAlpha.
                ViewUtils.setTransitionAlpha(view, value);
            }

            // The untyped get and set cast to View and Float, so other types throw
            // ClassCastException.
            @Override
            public Object get(Object object) {
                return getValue((View) object);
            }

            @Override
            public void set(Object object, Object value) {
                setValue((View) object, (Float) value);
            }
        };
        // Clip bounds go through ViewCompatHelper rather than impl.
        CLIP_BOUNDS = new Property(Rect.class, "clipBounds") {
            public Rect getValue(View view) {
                return ViewCompatHelper.getClipBounds(view);
            }

            public void setValue(View view, Rect value) {
                ViewCompatHelper.setClipBounds(view, value);
            }

            @Override
            public Object get(Object object) {
                return getValue((View) object);
            }

            @Override
            public void set(Object object, Object value) {
                setValue((View) object, (Rect) value);
            }
        };
    }

    public static void saveNonTransformAlpha(View view) {
        impl.saveNonTransformAlpha(view);
    }

    public static OverlayHandle getOverlay(View sceneRoot) {
        // A new wrapper is created on every call; nothing is cached.
        return new ViewOverlayWrapper(sceneRoot);
    }

    public static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    public static WindowOverlayHandle getWindowOverlay(View view) {
        return new WindowOverlayWrapper(view);
    }

    public static void clearNonTransformAlpha(View view) {
        impl.clearNonTransformAlpha(view);
    }

    /**
     * Sets all four layout edges in one call through impl.
     */
    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        impl.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    public static void setTransitionAlpha(View view, float alpha) {
        impl.setTransitionAlpha(view, alpha);
    }

    public static void setTransitionVisibility(View view, int visibility) {
        impl.setTransitionVisibility(view, visibility);
    }

    public static void setAnimationMatrix(View view, Matrix matrix) {
        impl.setAnimationMatrix(view, matrix);
    }

    public static void setInverseAnimationMatrix(View view, Matrix matrix) {
        impl.setInverseAnimationMatrix(view, matrix);
    }
}
