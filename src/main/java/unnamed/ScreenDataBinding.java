/*
 * Data-binding implementation for a screen layout whose views are located once at construction and
 * handed to the ScreenBinding superclass. The layout has no bound variables, so executeBindings
 * only resets the dirty flags. The flags merely record whether a rebind was requested.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ScreenDataBinding extends ScreenBinding {
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view ID to its slot in the bindings array. Slot 0 is the root, which is why
     * mapBindings is asked for 11 slots for these ten IDs.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(ResIds.headerLayout, 1);
        sparseIntArray.put(ResIds.headerIcon, 2);
        sparseIntArray.put(ResIds.titleText, 3);
        sparseIntArray.put(ResIds.subtitleText, 4);
        sparseIntArray.put(ResIds.primaryIcon, 5);
        sparseIntArray.put(ResIds.primaryText, 6);
        sparseIntArray.put(ResIds.secondaryIcon, 7);
        sparseIntArray.put(ResIds.primaryRow, 8);
        sparseIntArray.put(ResIds.secondaryRow, 9);
        sparseIntArray.put(ResIds.closeIcon, 10);
    }

    public ScreenDataBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    // Clears the dirty flags once the bindings have run
    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    // Reports whether any binding is still dirty
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    // Marks the bindings dirty and requests a rebind
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    public ScreenDataBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are cast from the slots assigned above; for example, slot 10 is the close icon
        // and slot 0 the root FrameLayout. Changing the static map requires changing these indices
        // too.
        super(bindingComponent, root, 0, (ImageView) bindings[10], (ImageView) bindings[2], (LinearLayout) bindings[1], (ImageView) bindings[5], (ImageView) bindings[7], (LinearLayout) bindings[8], (LinearLayout) bindings[9], (TextView) bindings[4], (TextView) bindings[6], (TextView) bindings[3], (FrameLayout) bindings[0]);
        // Starts fully dirty; invalidateAll then sets the flags to 1 and schedules the first
        // rebind.
        this.mDirtyFlags = -1L;
        // Clears the root view's tag, then stores this binding on the root so the view can later
        // be mapped back to its binding.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
