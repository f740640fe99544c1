/*
 * Binds the floating push-to-talk layout, a FrameLayout root around one ImageView. The
 * two-argument constructor has mapBindings fill a two-slot view array, with the root at index 0
 * and the button at index 1. The layout declares no variables, so executeBindings has nothing to
 * set and only clears the dirty flags.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of floating_push_to_talk: the floating push-to-talk button.
 */
public class FloatingPttBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    public final FrameLayout rootLayout;
    public final ImageView pttButton;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        // The key is the view id and the value its slot in the mapped array; the constructor casts
        // views[1] to the button.
        sparseIntArray.put(R.id.ptt_button, 1);
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    public FloatingPttBinding(DataBindingComponent component, View view, Object[] views) {
        super(component, view, 0);
        this.pttButton = (ImageView) views[1];
        // All bits set first; invalidateAll below then replaces this with 1, so hasPendingBindings
        // is true until the first executeBindings.
        this.mDirtyFlags = -1L;
        FrameLayout frameLayout = (FrameLayout) views[0];
        this.rootLayout = frameLayout;
        // The root's layout tag is no longer needed once its views are mapped, so it is cleared
        // here.
        frameLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    public FloatingPttBinding(DataBindingComponent component, View view) {
        // 2 is the size of the mapped array: the root plus the button.
        this(component, view, ViewDataBinding.mapBindings(component, view, 2, sIncludes, sViewsWithIds));
    }
}
