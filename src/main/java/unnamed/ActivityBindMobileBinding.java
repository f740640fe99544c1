/*
 * Holds the eleven views of the mobile-binding screen. mapBindings finds each id from
 * VIEWS_WITH_IDS under the root and stores the view at that id's index, and the constructor casts
 * each slot into a typed final field. Nothing is bound from data, so the dirty flag only records
 * whether a rebind was requested since the last pass.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_bind_mobile: the views the screen reads, found by id under the root.
 */
public class ActivityBindMobileBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    public static final SparseIntArray VIEWS_WITH_IDS;
    public final ImageView btnBack;
    public final TextView tvTitle;
    public final TextView tvStep;
    public final LinearLayout stepsLayout;
    public final TextView tvHeading;
    public final TextView tvDescription;
    public final TextView tvMobileLabel;
    public final EditText etMobile;
    public final EditText etCode;
    public final TextView tvSendCode;
    public final Button btnSubmit;
    public long dirtyFlags;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        // Each value is an array index, not a position in the layout. Indices 1 to 11 leave slot 0
        // for the root, which this class never reads.
        VIEWS_WITH_IDS.put(R.id.btnBack, 1);
        VIEWS_WITH_IDS.put(R.id.tvTitle, 2);
        VIEWS_WITH_IDS.put(R.id.tvStep, 3);
        VIEWS_WITH_IDS.put(R.id.stepsLayout, 4);
        VIEWS_WITH_IDS.put(R.id.tvHeading, 5);
        VIEWS_WITH_IDS.put(R.id.tvDescription, 6);
        VIEWS_WITH_IDS.put(R.id.tvMobileLabel, 7);
        VIEWS_WITH_IDS.put(R.id.etMobile, 8);
        VIEWS_WITH_IDS.put(R.id.etCode, 9);
        VIEWS_WITH_IDS.put(R.id.tvSendCode, 10);
        VIEWS_WITH_IDS.put(R.id.btnSubmit, 11);
    }

    public ActivityBindMobileBinding(DataBindingComponent component, View root) {
        // The size 12 must exceed the highest index, 11. A view absent from the layout leaves its
        // slot null, so the matching field is null.
        this(component, root, mapBindings(component, root, 12, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityBindMobileBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        // Each cast must match the widget class in the layout, or construction fails with a
        // ClassCastException.
        this.btnBack = (ImageView) views[1];
        this.tvTitle = (TextView) views[2];
        this.tvStep = (TextView) views[3];
        this.stepsLayout = (LinearLayout) views[4];
        this.tvHeading = (TextView) views[5];
        this.tvDescription = (TextView) views[6];
        this.tvMobileLabel = (TextView) views[7];
        this.etMobile = (EditText) views[8];
        this.etCode = (EditText) views[9];
        this.tvSendCode = (TextView) views[10];
        this.btnSubmit = (Button) views[11];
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
        // The flag is set before requestRebind, so the scheduled pass sees pending work;
        // hasPendingBindings stays true until executeBindings clears it.
        requestRebind();
    }
}
