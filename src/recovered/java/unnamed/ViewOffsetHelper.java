/*
 * Keeps a view shifted by set offsets from its laid-out position. saveLayoutOffsets records the
 * layout position, and applyOffsets moves the view by the gap between the wanted offset and its
 * current displacement, so repeated calls do not add up. The setters apply a new offset at once,
 * but only when that axis is enabled and the value changes.
 */
package unnamed;

import android.view.View;

/**
 * Utility that facilitates modifying the vertical and/or horizontal layout of a view by a specified
 * offset.
 */
public class ViewOffsetHelper {
    public final View view;

    public int savedTop;
    public int savedLeft;

    public int verticalOffset;
    public int horizontalOffset;
    public boolean verticalEnabled = true;
    public boolean horizontalEnabled = true;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * Example: savedTop 100, current top 110 and verticalOffset 25 give a move of 15, placing the
     * top at 125; calling again moves it by 0.
     */
    public void applyOffsets() {
        ViewOffsetUtils.offsetTopAndBottom(view,
                verticalOffset - (view.getTop() - savedTop));
        ViewOffsetUtils.offsetLeftAndRight(view,
                horizontalOffset - (view.getLeft() - savedLeft));
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Call this after layout so the saved values hold the position without offsets; applyOffsets
     * measures from these values.
     */
    public void saveLayoutOffsets() {
        savedTop = view.getTop();
        savedLeft = view.getLeft();
    }

    /**
     * Returns true only when the new offset was stored and applied.
     */
    public boolean setHorizontalOffset(int offset) {
        if (horizontalEnabled && horizontalOffset != offset) {
            horizontalOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    /**
     * Set the top and bottom offset for this {@link ViewOffsetHelper}'s view.
     *
     */
    public boolean setVerticalOffset(int offset) {
        if (verticalEnabled && verticalOffset != offset) {
            verticalOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }
}
