/*
 * Decodes android.resource URIs into resources. handles accepts only that scheme. decode loads a
 * Drawable through the delegate, then DrawableTransformer converts it with the bitmap pool at the
 * requested width and height.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ResourceUriLoader implements ResourceDecoder {

    public final ResourceLoader delegate;
    public final BitmapPool bitmapPool;

    public ResourceUriLoader(ResourceLoader delegate, BitmapPool bitmapPool) {
        this.delegate = delegate;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(Object uri, Options options) {
        return isAndroidResource((Uri) uri, options);
    }

    public Resource loadDrawable(Uri uri, int width, int height, Options options) {
        Resource resource = delegate.load(uri, width, height, options);
        if (resource == null) {
            // If the delegate cannot load the URI, decoding yields null.
            return null;
        } else {
            Drawable drawable = (Drawable) resource.get();
            return DrawableTransformer.convert(bitmapPool, drawable, width, height);
        }
    }

    public boolean isAndroidResource(Uri uri, Options options) {
        // Calling equals on the literal makes a null scheme return false. The match is exact and
        // case-sensitive.
        return "android.resource".equals(uri.getScheme());
    }

    @Override
    public Resource decode(Object uri, int width, int height, Options options) {
        return loadDrawable((Uri) uri, width, height, options);
    }
}
