/*
 * Implements `k02` for `Drawable` sources. Both interface methods cast the source and forward it;
 * the handle check returns true for every drawable, and decoding passes only the drawable to
 * `yb1.f`.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class DrawableResourceDecoder implements k02 {
    @Override
    public e02 a(Object source, int i, int i2, ig1 options) {
        // A source that is not a `Drawable` fails here with `ClassCastException`.
        return decodeDrawable((Drawable) source, i, i2, options);
    }

    @Override
    public boolean b(Object source, ig1 options) {
        return handlesDrawable((Drawable) source, options);
    }

    public e02 decodeDrawable(Drawable drawable, int i, int i2, ig1 options) {
        return yb1.f(drawable);
    }

    public boolean handlesDrawable(Drawable drawable, ig1 options) {
        return true;
    }
}
