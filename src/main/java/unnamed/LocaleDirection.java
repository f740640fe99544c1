/*
 * Returns the layout direction, left-to-right or right-to-left, that the platform assigns to a
 * locale.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

public abstract class LocaleDirection {

    public static int getDirection(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
