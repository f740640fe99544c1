/*
 * Exposes static getters and setters for an ImageView's tint colors and blend mode; each public
 * method forwards to the nested implementation class, which calls the matching ImageView tint
 * method directly, so no state is kept and calls need no order.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public abstract class ImageViewTintCompat {
    /**
     * The forwarding methods here are all static, so the outer class calls them with no instance,
     * and neither class is ever constructed.
     */
    public abstract static class ImageViewTintImpl {
        public static ColorStateList getImageTintList(ImageView imageView) {
            return imageView.getImageTintList();
        }

        public static PorterDuff.Mode getImageTintMode(ImageView imageView) {
            return imageView.getImageTintMode();
        }

        public static void setImageTintList(ImageView imageView, ColorStateList
                tintList) {
            imageView.setImageTintList(tintList);
        }

        public static void setImageTintMode(ImageView imageView, PorterDuff.Mode
                mode) {
            imageView.setImageTintMode(mode);
        }
    }

    public static ColorStateList getImageTintList(ImageView imageView) {
        return ImageViewTintImpl.getImageTintList(imageView);
    }

    public static PorterDuff.Mode getImageTintMode(ImageView imageView) {
        return ImageViewTintImpl.getImageTintMode(imageView);
    }

    public static void setImageTintList(ImageView imageView, ColorStateList tintList) {
        ImageViewTintImpl.setImageTintList(imageView, tintList);
    }

    public static void setImageTintMode(ImageView imageView, PorterDuff.Mode mode) {
        ImageViewTintImpl.setImageTintMode(imageView, mode);
    }
}
