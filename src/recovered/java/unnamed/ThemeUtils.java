/*
 * Reads colors from the current theme. It resolves one attribute to a color or a color list, and
 * builds a disabled color either from the list's disabled entry or by scaling the theme color's
 * alpha by the theme's disabledAlpha. It also logs an error when a view's theme lacks the
 * AppCompat marker attribute. A shared one-slot attribute array and a per-thread TypedValue spare
 * these lookups a fresh allocation each call.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeUtils {
    /**
     * A negative entry in an Android state set means that state must be absent.
     */
    public static final int[] DISABLED_STATE_SET = {-16842910};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] ACTIVATED_STATE_SET = {android.R.attr.state_activated};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] SELECTED_STATE_SET = {android.R.attr.state_selected};
    public static final int[] NOT_PRESSED_OR_FOCUSED_STATE_SET = {-16842919, -16842908};
    public static final int[] EMPTY_STATE_SET = new int[0];
    /**
     * Gives each thread its own TypedValue, created on first use by getTypedValue.
     */
    public static final ThreadLocal TL_TYPED_VALUE = new ThreadLocal();
    /**
     * One-element attribute list, overwritten with the requested attribute before each lookup.
     */
    public static final int[] TEMP_ARRAY = new int[1];

    public static void checkAppCompatTheme(View view, Context context) {
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(ThemeAttrs.APP_COMPAT_THEME);
        try {
            if (!typedArrayObtainStyledAttributes.hasValue(ThemeAttrs.APP_COMPAT_THEME_MARKER)) {
                StringBuilder sb = new StringBuilder();
                sb.append("View ");
                String string = view.getClass().toString();
                if (string == null) {
                    string = "null";
                }
                sb.append(string);
                sb.append(" is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
                Log.e("ThemeUtils", sb.toString());
            }
            // The TypedArray is recycled on both the normal and the exception path; the catch
            // rethrows after recycling.
            typedArrayObtainStyledAttributes.recycle();
        } catch (Throwable th) {
            typedArrayObtainStyledAttributes.recycle();
            throw th;
        }
    }

    public static int getDisabledThemeColor(Context context, int i) {
        ColorStateList themeColorStateList = getThemeColorStateList(context, i);
        // Without a color list, or with one that has no state-specific colors, the disabled color
        // is the theme color faded by the theme's disabledAlpha.
        if (themeColorStateList == null || !themeColorStateList.isStateful()) {
            TypedValue typedValue = getTypedValue();
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            return modulateColorAlpha(context, i, typedValue.getFloat());
        }
        // Falls back to the list's default color when no entry matches the disabled state.
        return themeColorStateList.getColorForState(DISABLED_STATE_SET, themeColorStateList.getDefaultColor());
    }

    public static int getThemeColor(Context context, int i) {
        int[] iArr = TEMP_ARRAY;
        iArr[0] = i;
        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, null, iArr);
        try {
            // An unset attribute yields 0.
            return typedArray.getColor(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public static ColorStateList getThemeColorStateList(Context context, int i) {
        int[] iArr = TEMP_ARRAY;
        iArr[0] = i;
        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, null, iArr);
        try {
            return typedArray.getColorStateList(0);
        } finally {
            typedArray.recycle();
        }
    }

    public static TypedValue getTypedValue() {
        ThreadLocal threadLocal = TL_TYPED_VALUE;
        TypedValue typedValue = (TypedValue) threadLocal.get();
        if (typedValue != null) {
            return typedValue;
        }
        TypedValue typedValue2 = new TypedValue();
        threadLocal.set(typedValue2);
        return typedValue2;
    }

    public static int modulateColorAlpha(Context context, int i, float f) {
        int themeColor = getThemeColor(context, i);
        // Only alpha changes: theme alpha 200 with factor 0.5 gives round(100.0) = 100, and the
        // RGB channels stay as they were.
        return ColorUtils.setAlphaComponent(themeColor, Math.round(Color.alpha(themeColor) * f));
    }
}
