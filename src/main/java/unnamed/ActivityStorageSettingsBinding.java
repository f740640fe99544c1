/*
 * Holds the views of the storage settings screen: a back button, the cache-size text and two clear
 * actions. mapBindings collects them into a 5-slot array by the ids in VIEWS_WITH_IDS. The long
 * constructor casts slots 1 to 4 into fields and leaves the root in slot 0 unread. With no bound
 * data, the dirty flag is set by invalidateAll and cleared by executeBindings.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_storage_settings: the views the screen reads, found by id under the root.
 */
public class ActivityStorageSettingsBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public final ImageView backButton;
    public final TextView cacheSizeText;
    /**
     * Both clear actions are LinearLayout rows, not buttons. Their ids must resolve to
     * LinearLayout or the cast throws ClassCastException.
     */
    public final LinearLayout clearCacheButton;
    public final LinearLayout clearDataButton;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.backButton, 1);
        VIEWS_WITH_IDS.put(R.id.cacheSizeText, 2);
        VIEWS_WITH_IDS.put(R.id.clearCacheButton, 3);
        VIEWS_WITH_IDS.put(R.id.clearDataButton, 4);
    }

    public ActivityStorageSettingsBinding(DataBindingComponent component, View root) {
        // 5 slots: the root plus the four mapped ids.
        this(component, root, mapBindings(component, root, 5, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityStorageSettingsBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.backButton = (ImageView) views[1];
        this.cacheSizeText = (TextView) views[2];
        this.clearCacheButton = (LinearLayout) views[3];
        this.clearDataButton = (LinearLayout) views[4];
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }
}
