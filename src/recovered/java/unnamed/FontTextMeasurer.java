/*
 * Measures text width and ascent with an anti-aliased TextPaint and caches them until a dirty flag
 * is set. The font resource updates the paint and reports load results through fontCallback, which
 * marks the cache dirty and notifies the view. The view is held by weak reference, so it is not
 * kept alive, and notifications stop once it is gone.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

public class FontTextMeasurer {

    public FontAppearance fontResource;

    public float textWidth;

    public float textHeight;

    public final TextPaint paint;

    public WeakReference<ViewCallback> viewRef;

    public boolean dirty = true;

    public final FontLoadCallback fontCallback = new FontLoadCallback() {

        @Override
        public void onLoadFailed(int result) {

            dirty = true;

            ViewCallback view = viewRef.get();

            if (view != null) {
                view.onFontChanged();
            }
        }

        @Override
        public void onLoaded(Typeface tf, boolean fontResolved) {

            // A resolved font needs no re-measure, so only unresolved results mark dirty and
            // notify, while a failed load always does.
            if (fontResolved) return;

            dirty = true;

            ViewCallback view = viewRef.get();

            if (view != null) {
                view.onFontChanged();
            }
        }
    };

    public interface ViewCallback {

        boolean onStateChange(int[] state);

        int[] getState();

        void onFontChanged();
    }

    public FontTextMeasurer(ViewCallback viewCallback) {
        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        viewRef = new WeakReference<>(null);
        setViewCallback(viewCallback);
    }

    public final float measureAscent(String text) {
        if (text == null) return 0f;
        // Ascent is negative above the baseline, so abs turns it into a height; the text only
        // matters for the null check.
        return Math.abs(paint.getFontMetrics().ascent);
    }

    public final float measureWidth(CharSequence text) {
        if (text == null) return 0f;
        return paint.measureText(text, 0, text.length());
    }

    public FontAppearance getFontResource() {
        return fontResource;
    }


    public TextPaint getPaint() {
        return paint;
    }


    public float getTextWidth(String text) {
        // While clean, the cached width comes back even for a different string; a new string is
        // measured only after setDirty(true), setFontResource or a font callback marks the cache
        // dirty.
        if (!dirty)
            return textWidth;

        updateMetrics(text);

        return textWidth;
    }

    public final void updateMetrics(String text) {
        textWidth = measureWidth(text);
        textHeight = measureAscent(text);
        dirty = false;
    }

    public void setViewCallback(ViewCallback viewCallback) {
        this.viewRef = new WeakReference<>(viewCallback);
    }

    public void setFontResource(FontAppearance fontResource, Context context) {
        // Compared by reference, so setting the same resource again does nothing. The view's
        // drawable state is copied into the paint between the measure and draw updates, and a null
        // resource skips both updates but still notifies the view.
        if (this.fontResource != fontResource) {
            this.fontResource = fontResource;
            if (fontResource != null) {

                fontResource.updateMeasureState(context, paint, fontCallback);

                ViewCallback callback = viewRef.get();
                if (callback != null) {
                    paint.drawableState = callback.getState();
                }

                fontResource.updateDrawState(context, paint, fontCallback);

                dirty = true;
            }

            ViewCallback callback = viewRef.get();

            if (callback != null) {
                callback.onFontChanged();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    public void reloadFont(Context context) {
        // fontResource has to be set first, or this throws NullPointerException.
        fontResource.updateDrawState(context, paint, fontCallback);
    }
}
