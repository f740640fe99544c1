/*
 * Shows a load result in an ImageView and ties an Animatable result, such as an animated drawable,
 * to the target's lifecycle, starting it on onStart and stopping it on onStop. On start, failure
 * and clear, the held resource is first passed to setResource as null and the given placeholder
 * drawable is then set directly on the view. Subclasses decide in setResource how a real result is
 * shown.
 */
package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public abstract class AnimatableImageViewTarget extends ViewTarget implements Filter.Token {
    public Animatable animatable;

    public AnimatableImageViewTarget(ImageView imageView) {
        super(imageView);
    }

    /**
     * Anything that is not Animatable resets the field, so onStart and onStop never act on an
     * animation left from an earlier resource.
     */
    public final void startAnimatable(Object obj) {
        if (!(obj instanceof Animatable)) {
            this.animatable = null;
        } else {
            this.animatable = (Animatable) obj;
            ((Animatable) obj).start();
        }
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        super.onLoadCleared(drawable);
        Animatable animatable = this.animatable;
        // The running animation is stopped before the resource is cleared and the placeholder is
        // shown.
        if (animatable != null) {
            animatable.stop();
        }
        setResourceInternal(null);
        setDrawableOnView(drawable);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        super.onLoadFailed(drawable);
        setResourceInternal(null);
        setDrawableOnView(drawable);
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        super.onLoadStarted(drawable);
        setResourceInternal(null);
        setDrawableOnView(drawable);
    }

    @Override
    public void onResourceReady(Object obj, Filter filter) {
        // When the filter accepts the object, only startAnimatable runs and setResource is not
        // called for it. Otherwise the object goes through setResource and is then started if it
        // is animatable.
        if (filter != null && filter.accepts(obj, this)) {
            startAnimatable(obj);
        } else {
            setResourceInternal(obj);
        }
    }

    @Override
    public void onStart() {
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    public void onStop() {
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.stop();
        }
    }

    public void setDrawableOnView(Drawable drawable) {
        ((ImageView) this.view).setImageDrawable(drawable);
    }

    public abstract void setResource(Object obj);

    public final void setResourceInternal(Object obj) {
        setResource(obj);
        startAnimatable(obj);
    }
}
