/*
 * Wraps a Resources object and holds the Context only through a WeakReference, so the wrapper does
 * not keep it alive. getDrawable loads through the parent's a method and passes the id and
 * drawable to q02.g().w only while both are non-null.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class ContextCachingResources extends y02 {
    public final WeakReference<Context> contextRef;

    public ContextCachingResources(Context context, Resources resources) {
        super(resources);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public Drawable getDrawable(int resourceId) {
        Drawable drawable = super.a(resourceId);
        Context context = contextRef.get();
        if (drawable != null && context != null) {
            q02.g().w(context, resourceId, drawable);
        }
        return drawable;
    }
}
