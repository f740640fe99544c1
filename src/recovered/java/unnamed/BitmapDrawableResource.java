/*
 * Adapts a bitmap resource into a BitmapDrawable resource: getSize, recycle and initialize pass
 * through to the wrapped resource, and get wraps its bitmap in a BitmapDrawable using the stored
 * Resources.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class BitmapDrawableResource implements Resource<BitmapDrawable>, Initializable {
    public final Resources resources;
    public final Resource<Bitmap> resource;

    public BitmapDrawableResource(Resources resources, Resource<Bitmap> resource) {
        this.resources = Checks2.checkNotNull(resources);
        this.resource = Checks2.checkNotNull(resource);
    }

    /**
     * 包装位图资源；resource 为空时返回 null。
     */
    public static Resource<BitmapDrawable> obtain(
            Resources resources, Resource<Bitmap> resource) {
        // A null bitmap resource gives null here instead of reaching the constructor's Checks2
        // calls.
        if (resource == null) {
            return null;
        }

        Resource<BitmapDrawable> result = new BitmapDrawableResource(resources, resource);
        return result;
    }

    @Override
    public void initialize() {
        // Initialization is forwarded only when the wrapped resource is itself Initializable.
        if (resource instanceof Initializable) {
            ((Initializable) resource).initialize();
        }
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public Class<BitmapDrawable> getResourceClass() {
        return BitmapDrawable.class;
    }

    @Override
    public void recycle() {
        resource.recycle();
    }

    @Override
    public BitmapDrawable get() {
        // Each call builds a new BitmapDrawable object.
        return new BitmapDrawable(resources, resource.get());
    }
}
