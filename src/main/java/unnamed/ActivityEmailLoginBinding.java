/*
 * Holds the nine views of the email-login screen, from the back button to the loading frame.
 * mapBindings finds each id under the root and stores the view at its VIEWS_WITH_IDS index, and
 * the constructor casts the slots into typed final fields. A dirty flag guarded by the binding's
 * own monitor records whether a rebind was requested, and each bind pass clears it.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_email_login: the views the screen reads, found by id under the root.
 */
public class ActivityEmailLoginBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public final ImageView backButton;
    public final EditText emailInput;
    public final ImageView clearEmailButton;
    public final EditText passwordInput;
    public final TextView sendCodeButton;
    public final Button loginButton;
    public final CheckBox agreeCheckBox;
    public final TextView agreementText;
    public final FrameLayout loadingView;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        // Indices run from 1 to 9 and slot 0 is never read. The index here and the views[] index
        // in the constructor must name the same view.
        VIEWS_WITH_IDS.put(R.id.backButton, 1);
        VIEWS_WITH_IDS.put(R.id.emailInput, 2);
        VIEWS_WITH_IDS.put(R.id.clearEmailButton, 3);
        VIEWS_WITH_IDS.put(R.id.passwordInput, 4);
        VIEWS_WITH_IDS.put(R.id.sendCodeButton, 5);
        VIEWS_WITH_IDS.put(R.id.loginButton, 6);
        VIEWS_WITH_IDS.put(R.id.agreeCheckBox, 7);
        VIEWS_WITH_IDS.put(R.id.agreementText, 8);
        VIEWS_WITH_IDS.put(R.id.loadingView, 9);
    }

    public ActivityEmailLoginBinding(DataBindingComponent component, View root) {
        // Size 10 is one past the highest index. A missing id leaves a null slot and therefore a
        // null field.
        this(component, root, mapBindings(component, root, 10, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityEmailLoginBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        this.backButton = (ImageView) views[1];
        this.emailInput = (EditText) views[2];
        this.clearEmailButton = (ImageView) views[3];
        this.passwordInput = (EditText) views[4];
        // sendCodeButton is cast to TextView, so any TextView subclass in the layout passes the
        // cast.
        this.sendCodeButton = (TextView) views[5];
        this.loginButton = (Button) views[6];
        this.agreeCheckBox = (CheckBox) views[7];
        this.agreementText = (TextView) views[8];
        this.loadingView = (FrameLayout) views[9];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // No data is bound, so a pass only resets the flag to 0.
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
