/*
 * Wraps a platform DisplayCutout and exposes its four safe insets, returning 0 on SDK levels below
 * 28 where the platform calls are skipped. Equality and hashing follow the wrapped cutout.
 */
package unnamed;

import android.os.Build;
import android.view.DisplayCutout;

public final class DisplayCutoutCompat {
    public final DisplayCutout displayCutout;

    /**
     * Accepts null, unlike wrap; equals and hashCode both handle a null cutout.
     */
    public DisplayCutoutCompat(DisplayCutout displayCutout) {
        this.displayCutout = displayCutout;
    }

    public static DisplayCutoutCompat wrap(DisplayCutout displayCutout) {
        // Null in gives null out instead of a wrapper around nothing.
        if (displayCutout == null) return null;
        return new DisplayCutoutCompat(displayCutout);
    }

    public int getSafeInsetBottom() {
        // Below API 28 every inset getter reports 0.
        if (Build.VERSION.SDK_INT >= 28) {
            return Api28Impl.getSafeInsetBottom(this.displayCutout);
        }
        return 0;
    }

    public int getSafeInsetLeft() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Api28Impl.getSafeInsetLeft(this.displayCutout);
        }
        return 0;
    }

    public int getSafeInsetRight() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Api28Impl.getSafeInsetRight(this.displayCutout);
        }
        return 0;
    }

    public int getSafeInsetTop() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Api28Impl.getSafeInsetTop(this.displayCutout);
        }
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DisplayCutoutCompat other = (DisplayCutoutCompat) object;
        // Two wrappers are equal when their cutouts are equal or both null.
        return ObjectsCompat.equals(this.displayCutout, other.displayCutout);
    }

    @Override
    public int hashCode() {
        DisplayCutout displayCutout = this.displayCutout;
        // A null cutout hashes to 0, consistent with equals treating two null cutouts as equal.
        if (displayCutout == null) {
            return 0;
        }
        return displayCutout.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + this.displayCutout + "}";
    }

    /**
     * Holds the direct DisplayCutout calls so they are reached only behind the SDK_INT >= 28
     * checks above.
     */
    public abstract static class Api28Impl {
        public static int getSafeInsetBottom(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetBottom();
        }

        public static int getSafeInsetLeft(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetLeft();
        }

        public static int getSafeInsetRight(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetRight();
        }

        public static int getSafeInsetTop(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetTop();
        }
    }
}
