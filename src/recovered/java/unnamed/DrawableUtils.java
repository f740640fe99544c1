/*
 * Static drawable helpers: a color filter for a drawable's current state, a two-layer drawable
 * with the foreground centered and shrunk to fit the background, outline paths chosen by SDK
 * level, optional tinting through TintHelper, and a state array with 16842912 added.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import java.util.Arrays;

public abstract class DrawableUtils {
    public static PorterDuffColorFilter createTintFilter(final Drawable drawable, final ColorStateList stateList, final PorterDuff.Mode mode) {
        // Without both a color list and a mode there is nothing to build, so null is returned.
        if (stateList == null || mode == null) {
            return null;
        }
        // Picks the color for the drawable's current state, using 0 when the list has no match.
        int color = stateList.getColorForState(drawable.getState(), 0);
        return new PorterDuffColorFilter(color, mode);
    }

    public static Drawable layer(final Drawable firstLayer, final Drawable secondLayer) {
        // -1 for both sizes means the foreground's intrinsic size is used.
        return layerWithSize(firstLayer, secondLayer, -1, -1);
    }

    public static Drawable layerWithSize(final Drawable background, final Drawable foreground, final int width, final int height) {
        // With one drawable missing, the other is returned unlayered.
        if (background == null) {
            return foreground;
        }
        if (foreground == null) {
            return background;
        }
        // A foreground intrinsic size of -1 falls back to the background's intrinsic size.
        int foregroundWidth = width == -1 ? intrinsicWidthOf(background, foreground) : width;
        int foregroundHeight = height == -1 ? intrinsicHeightOf(background, foreground) : height;
        // An oversized foreground is shrunk to fit while keeping its aspect ratio. Example: a
        // 100x100 background and a 200x100 foreground give aspect 2, which is at least 1, so the
        // foreground becomes 100x50.
        if (foregroundWidth > background.getIntrinsicWidth() || foregroundHeight > background.getIntrinsicHeight()) {
            float aspectRatio = (float) foregroundWidth / foregroundHeight;
            if (aspectRatio >= (float) background.getIntrinsicWidth() / background.getIntrinsicHeight()) {
                foregroundWidth = background.getIntrinsicWidth();
                foregroundHeight = (int) (foregroundWidth / aspectRatio);
            } else {
                foregroundHeight = background.getIntrinsicHeight();
                foregroundWidth = (int) (foregroundHeight * aspectRatio);
            }
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { background, foreground });
        // Layer 1 is the foreground; it is sized and centered over the background.
        layerDrawable.setLayerSize(1, foregroundWidth, foregroundHeight);
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
        return layerDrawable;
    }

    public static int intrinsicHeightOf(final Drawable background, final Drawable foreground) {
        int foregroundHeight = foreground.getIntrinsicHeight();
        return foregroundHeight != -1 ? foregroundHeight : background.getIntrinsicHeight();
    }

    public static int intrinsicWidthOf(final Drawable background, final Drawable foreground) {
        int foregroundWidth = foreground.getIntrinsicWidth();
        return foregroundWidth != -1 ? foregroundWidth : background.getIntrinsicWidth();
    }

    public static void setOutlinePath(final Outline outline, final Path path) {
        int sdkInt = Build.VERSION.SDK_INT;
        // API 30 accepts any path; API 29 throws on a non-convex path, which leaves the outline
        // unchanged; older levels test convexity first.
        if (sdkInt >= 30) {
            outline.setPath(path);
        } else if (sdkInt >= 29) {
            try {
                outline.setConvexPath(path);
            } catch (IllegalArgumentException exception) {
                // Non-convex paths are ignored.
            }
        } else if (path.isConvex()) {
            outline.setConvexPath(path);
        }
    }

    public static Drawable tint(final Drawable drawable, final ColorStateList color, final PorterDuff.Mode colorMode) {
        return tintDrawable(drawable, color, colorMode, false);
    }

    public static Drawable tintDrawable(final Drawable drawable, final ColorStateList color, final PorterDuff.Mode colorMode, final boolean useMutate) {
        if (drawable == null) {
            return null;
        }
        if (color != null) {
            // The wrapped drawable is mutated before the tint list and the optional mode are set
            // on it.
            Drawable tinted = TintHelper.wrap(drawable).mutate();
            TintHelper.setTintList(tinted, color);
            if (colorMode != null) {
                TintHelper.setTintMode(tinted, colorMode);
            }
            return tinted;
        }
        // Without a color, the original drawable is returned, mutated only when useMutate is set.
        if (useMutate) {
            drawable.mutate();
        }
        return drawable;
    }

    /**
     * Scanning left to right, the array is returned as is if 16842912 comes first; otherwise a
     * copy has its first 0 slot replaced. Failing both, a copy with the value appended is
     * returned. Example: {5, 0, 0} gives {5, 16842912, 0} and {5} gives {5, 16842912}. The input
     * array is never modified.
     */
    public static int[] withCheckedState(final int[] states) {
        int index = 0;
        for (int state : states) {
            if (state == 16842912) {
                return states;
            }
            if (state == 0) {
                int[] copy = states.clone();
                copy[index] = 16842912;
                return copy;
            }
            index++;
        }
        int[] expanded = Arrays.copyOf(states, states.length + 1);
        expanded[states.length] = 16842912;
        return expanded;
    }
}
