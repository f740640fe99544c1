package unnamed;

import android.content.Context;

public final class ImageCacheFactory {
    public static final ImageCacheFactory INSTANCE;

    public static final ImageCache createCache(Context context) {
        context.getClass();
        return new ContextImageCache(context);
    }

    static {
        ImageCacheFactory aDelegate = new ImageCacheFactory();
        INSTANCE = aDelegate;
    }
}
