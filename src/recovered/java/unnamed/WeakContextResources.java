/*
 * Resources that load drawables through DrawableLoader while the Context is still reachable, and
 * otherwise use the base drawable.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * 自定义 Resources 实现，通过弱引用持有 Context。
 */
public class WeakContextResources extends DelegatingResources {
    public static boolean enabled;

    /**
     * The weak reference keeps these Resources from holding the Context alive.
     */
    public final WeakReference<Context> contextRef;

    public WeakContextResources(Context context, Resources base) {
        super(base);
        this.contextRef = new WeakReference<>(context);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        isEnabled();
        return false;
    }

    @Override
    public Drawable getDrawable(int id) {
        // If the Context has been collected, the drawable comes from the base implementation
        // instead of DrawableLoader.
        Context context = contextRef.get();
        if (context != null) {
            return DrawableLoader.getInstance().loadDrawable(context, this, id);
        }
        // Context 已被回收，降级回原始实现
        return getBaseDrawable(id);
    }
}
