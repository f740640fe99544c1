/*
 * Static helpers that forward start and end margin reads and writes straight to the given
 * MarginLayoutParams. Start and end are resolved against the view's layout direction, so they are
 * not fixed left and right margins.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class MarginCompat {

    public static void setMarginStart(ViewGroup.MarginLayoutParams marginLayoutParams, int i) {
        marginLayoutParams.setMarginStart(i);
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams marginLayoutParams, int i) {
        marginLayoutParams.setMarginEnd(i);
    }

    public static int getMarginStart(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.getMarginStart();
    }

    public static int getMarginEnd(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.getMarginEnd();
    }

}
