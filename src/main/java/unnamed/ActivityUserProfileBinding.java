/*
 * Holds the views of the user profile screen: a back button and three rows (avatar, nickname,
 * sex), each paired with the view that shows its value. The short constructor has mapBindings fill
 * an 8-slot array by the ids in VIEWS_WITH_IDS. The long one casts slots 1 to 7 into fields and
 * leaves slot 0, the root, unread. No data is bound, so the dirty flag only marks a requested
 * rebind until executeBindings clears it.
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
 * Binding of activity_user_profile: the views the screen reads, found by id under the root.
 */
public class ActivityUserProfileBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Each id's slot must equal the index its field is read from in the constructor.
     */
    public static final SparseIntArray VIEWS_WITH_IDS;
    public final ImageView backButton;
    public final LinearLayout avatarLayout;
    public final ImageView avatarImage;
    public final LinearLayout nicknameLayout;
    public final TextView nicknameText;
    public final LinearLayout sexLayout;
    public final TextView sexText;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.backButton, 1);
        VIEWS_WITH_IDS.put(R.id.avatarLayout, 2);
        VIEWS_WITH_IDS.put(R.id.avatarImage, 3);
        VIEWS_WITH_IDS.put(R.id.nicknameLayout, 4);
        VIEWS_WITH_IDS.put(R.id.nicknameText, 5);
        VIEWS_WITH_IDS.put(R.id.sexLayout, 6);
        VIEWS_WITH_IDS.put(R.id.sexText, 7);
    }

    public ActivityUserProfileBinding(DataBindingComponent component, View root) {
        // 8 slots: the root at index 0 plus the seven mapped ids.
        this(component, root, mapBindings(component, root, 8, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityUserProfileBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.backButton = (ImageView) views[1];
        this.avatarLayout = (LinearLayout) views[2];
        this.avatarImage = (ImageView) views[3];
        this.nicknameLayout = (LinearLayout) views[4];
        this.nicknameText = (TextView) views[5];
        this.sexLayout = (LinearLayout) views[6];
        this.sexText = (TextView) views[7];
        setRootTag(root);
        // Sets the dirty flag to 1 and schedules a rebind, so hasPendingBindings is true right
        // after construction.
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
