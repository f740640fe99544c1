/*
 * Binds the login screen. Seven views are found into slots 1 to 7 and passed to the
 * DialogContentBinding constructor, which takes them in place of fields declared here. The dirty
 * flag only tracks requested rebinds.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_login: the views the screen reads, found by id under the root.
 */
public class ActivityLoginBinding extends DialogContentBinding {
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.cancelButton, 1);
        // Slots match the super constructor's parameter order: 1 Button, 2 AppCompatButton, 3
        // ImageView, 4 CheckBox, 5 LinearLayout, and 6 and 7 TextView.
        VIEWS_WITH_IDS.put(R.id.confirmButton, 2);
        VIEWS_WITH_IDS.put(R.id.iconImage, 3);
        VIEWS_WITH_IDS.put(R.id.checkBox, 4);
        VIEWS_WITH_IDS.put(R.id.container, 5);
        VIEWS_WITH_IDS.put(R.id.titleText, 6);
        VIEWS_WITH_IDS.put(R.id.messageText, 7);
    }

    public ActivityLoginBinding(DataBindingComponent component, View root) {
        // Size 8 is one past the highest slot, 7; slot 0 is not read.
        this(component, root, mapBindings(component, root, 8, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityLoginBinding(DataBindingComponent component, View root, Object[] views) {
        // A layout view whose class does not match its cast makes this constructor throw a
        // ClassCastException.
        super(component, root, 0, (Button) views[1], (AppCompatButton) views[2], (ImageView) views[3], (CheckBox) views[4], (LinearLayout) views[5], (TextView) views[6], (TextView) views[7]);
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
        // The flag is set before requestRebind, so the scheduled pass finds work pending.
        requestRebind();
    }
}
