/*
 * Binds the asset-preparation screen. mapBindings fills a two-slot array, with the root frame at
 * slot 0 and the status text at slot 1, and the constructor casts those slots into fields. A
 * single dirty flag tracks whether a bind pass is owed; no data is bound, so a pass only clears
 * that flag.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/** Binding of activity_asset_preparation: the root and the status text. */
public class ActivityAssetPreparationBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public long dirtyFlags;
    public final FrameLayout rootLayout;
    public final TextView statusView;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.statusView, 1);
    }

    public ActivityAssetPreparationBinding(DataBindingComponent component, View root) {
        // The size 2 covers slot 0, the root, and slot 1 from VIEWS_WITH_IDS; giving an id a
        // higher index there needs a larger size here.
        this(component, root, ViewDataBinding.mapBindings(component, root, 2, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityAssetPreparationBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.rootLayout = (FrameLayout) views[0];
        this.statusView = (TextView) views[1];
        this.dirtyFlags = -1L;
        // Clears the root's plain view tag. setRootTag then stores this binding on the root under
        // its own key, so a later lookup from that view returns this instance.
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    public static ActivityAssetPreparationBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_asset_preparation, null, false);
    }

    @Override
    public void executeBindings() {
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
