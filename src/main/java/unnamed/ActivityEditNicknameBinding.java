/*
 * Binds the nickname screen. Five views are found by id into slots 1 to 5 and handed straight to
 * the FormViewBinding constructor, which takes them instead of fields declared here. A dirty flag
 * under the binding's lock tracks requested rebinds.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_edit_nickname: the views the screen reads, found by id under the root.
 */
public class ActivityEditNicknameBinding extends FormViewBinding {
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        // Slot numbers follow the order of the super constructor's parameters: 1 is the EditText,
        // 2 the ImageView, and 3 to 5 the TextViews. Moving an id changes which parameter receives
        // the view.
        VIEWS_WITH_IDS.put(R.id.etId, 1);
        VIEWS_WITH_IDS.put(R.id.ivAvatar, 2);
        VIEWS_WITH_IDS.put(R.id.tvStatus, 3);
        VIEWS_WITH_IDS.put(R.id.tvTitle, 4);
        VIEWS_WITH_IDS.put(R.id.tvTime, 5);
    }

    public ActivityEditNicknameBinding(DataBindingComponent component, View root) {
        // Size 6 covers slots 0 to 5.
        this(component, root, mapBindings(component, root, 6, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityEditNicknameBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0, (EditText) views[1], (ImageView) views[2], (TextView) views[3], (TextView) views[4], (TextView) views[5]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Nothing is bound from data, so the pass only clears the flag.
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
