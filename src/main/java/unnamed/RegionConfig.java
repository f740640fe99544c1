package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A named screen region given as fractions (0..1) of the frame's width and height.
 */
public final class RegionConfig {
    public final String name;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public RegionConfig(String name, float left, float top, float right, float bottom) {
        this.name = name;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static RegionConfig of(String name, float left, float top, float right, float bottom) {
        return new RegionConfig(name, left, top, right, bottom);
    }

    /** The region in pixels of this bitmap, clamped to it; null when it is empty. */
    public Rect getBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int l = Math.max(0, Math.min(width, Math.round(left * width)));
        int t = Math.max(0, Math.min(height, Math.round(top * height)));
        int r = Math.max(0, Math.min(width, Math.round(right * width)));
        int b = Math.max(0, Math.min(height, Math.round(bottom * height)));
        return r > l && b > t ? new Rect(l, t, r, b) : null;
    }

    /** Whether the pixel point (x, y) of this bitmap lies in the region. */
    public boolean contains(Bitmap bitmap, float x, float y) {
        Rect bounds = getBounds(bitmap);
        return bounds != null && x >= bounds.left && x < bounds.right && y >= bounds.top && y < bounds.bottom;
    }

    /** A new bitmap holding the region, or null when the frame or the region is empty. */
    public Bitmap crop(Bitmap bitmap, String tag) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Rect bounds = getBounds(bitmap);
        if (bounds == null) {
            AppLogger.warning(tag, "empty region " + name);
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
        // The caller recycles the crop, so a crop that is the whole frame must be a copy.
        return cropped == bitmap ? bitmap.copy(bitmap.getConfig(), false) : cropped;
    }
}
