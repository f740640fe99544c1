/*
 * Holds the four views of the panel layout for TftPanelView. The layout has no binding variables,
 * so the dirty-flag methods only track whether a rebind is pending.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.R;

/** Binding of layout_tft_panels_view (TftPanelView). */
public class TftPanelsViewBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public long dirtyFlags;
    public final LinearLayout panelRoot;
    public final ImageView phoneIcon;
    public final ImageView closeButton;
    public final RecyclerView messageRecycler;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        // Slots 1 to 3 are looked up by view id. Slot 0 is panelRoot, the root view, which has no
        // entry here.
        VIEWS_WITH_IDS.put(R.id.phoneIcon, 1);
        VIEWS_WITH_IDS.put(R.id.closeButton, 2);
        VIEWS_WITH_IDS.put(R.id.messageRecycler, 3);
    }

    public TftPanelsViewBinding(DataBindingComponent component, View root) {
        // 4 is the size of the views array, one per slot from 0 to 3. Adding a view needs a new id
        // entry and a larger count.
        this(component, root, ViewDataBinding.mapBindings(component, root, 4, INCLUDES, VIEWS_WITH_IDS));
    }

    public TftPanelsViewBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.panelRoot = (LinearLayout) views[0];
        this.phoneIcon = (ImageView) views[1];
        this.closeButton = (ImageView) views[2];
        this.messageRecycler = (RecyclerView) views[3];
        // Starts with all bits set. The invalidateAll call right after sets it to 1 and requests a
        // rebind.
        this.dirtyFlags = -1L;
        this.panelRoot.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        // Every read and write of dirtyFlags is synchronized on the binding.
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
