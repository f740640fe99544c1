/*
 * Holds the views of the permission settings screen: a back button and four rows, each with its
 * icon, for the notification, access, overlay and screen-capture entries. The short constructor
 * has mapBindings collect views into a 10-slot array by the ids in VIEWS_WITH_IDS. The long one
 * casts slots 1 to 9 into fields and leaves the root in slot 0 unread. No data is bound, so the
 * dirty flag only records that a rebind was asked for, and it is cleared when the rebind runs.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_permission_settings: the views the screen reads, found by id under the root.
 */
public class ActivityPermissionSettingsBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Slot numbers must match the indexes read in the constructor. Each id must resolve to the
     * type it is cast to, or construction throws ClassCastException.
     */
    public static final SparseIntArray VIEWS_WITH_IDS;
    public final ImageView backButton;
    public final LinearLayout notificationRow;
    public final ImageView notificationIcon;
    public final LinearLayout accessRow;
    public final ImageView accessIcon;
    public final LinearLayout overlayRow;
    public final ImageView overlayIcon;
    public final LinearLayout screenCaptureRow;
    public final ImageView screenCaptureIcon;
    /**
     * Starts at 0 and becomes 1 when the constructor calls invalidateAll. hasPendingBindings stays
     * true until executeBindings has run.
     */
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.backButton, 1);
        VIEWS_WITH_IDS.put(R.id.notificationRow, 2);
        VIEWS_WITH_IDS.put(R.id.notificationIcon, 3);
        VIEWS_WITH_IDS.put(R.id.accessRow, 4);
        VIEWS_WITH_IDS.put(R.id.accessIcon, 5);
        VIEWS_WITH_IDS.put(R.id.overlayRow, 6);
        VIEWS_WITH_IDS.put(R.id.overlayIcon, 7);
        VIEWS_WITH_IDS.put(R.id.screenCaptureRow, 8);
        VIEWS_WITH_IDS.put(R.id.screenCaptureIcon, 9);
    }

    public ActivityPermissionSettingsBinding(DataBindingComponent component, View root) {
        // 10 slots: the root at index 0 plus the nine mapped views.
        this(component, root, mapBindings(component, root, 10, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityPermissionSettingsBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.backButton = (ImageView) views[1];
        this.notificationRow = (LinearLayout) views[2];
        this.notificationIcon = (ImageView) views[3];
        this.accessRow = (LinearLayout) views[4];
        this.accessIcon = (ImageView) views[5];
        this.overlayRow = (LinearLayout) views[6];
        this.overlayIcon = (ImageView) views[7];
        this.screenCaptureRow = (LinearLayout) views[8];
        this.screenCaptureIcon = (ImageView) views[9];
        // Stores this binding on the root view so it can be retrieved from that view later.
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
        // The flag is set before the rebind is requested, so the rebind finds it set and clears
        // it.
        requestRebind();
    }
}
