/*
 * Chooses a target for an ImageView by the requested class: exactly Bitmap gives jd, and any
 * Drawable type gives l40.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TargetFactory {
    public TargetFactory() {
    }

    public by2 createTarget(ImageView view, Class cls) {
        if (Bitmap.class.equals(cls)) {
            return new jd(view);
        }
        // isAssignableFrom matches Drawable and every subclass of it. Any other class reaches
        // c22.a with a message naming it and then returns null.
        if (Drawable.class.isAssignableFrom(cls)) {
            return new l40(view);
        }
        c22.a("Unhandled class: ", cls, ", try .as*(Class).transcode(ResourceTranscoder)");
        return null;
    }
}
