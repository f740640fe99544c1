/*
 * Sets the preferred color space on BitmapFactory options, so bitmaps decoded with those options
 * target it.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapOptionsHelper {

    public static final void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorspace) {
        options.inPreferredColorSpace = colorspace;
    }
}
