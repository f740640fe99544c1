/*
 * Holds direct references to the thirteen views of the delta panels layout, found once when the
 * binding is built, so callers read them as fields instead of searching by id. The root-only
 * constructor maps the inflated tree into an array and hands it to the array constructor, which
 * casts each slot to its field. The layout binds no variables, so the dirty-flag methods only
 * track whether a rebind is pending, and a rebind just clears that mark.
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
import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.R;

/** Binding of layout_delta_panels_view (DeltaPanelsView). */
public class DeltaPanelsViewBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps each view id to its slot in the views array; slot 0 is left out because it holds the
     * layout root, panelRoot.
     */
    public static final SparseIntArray VIEWS_WITH_IDS;
    public long dirtyFlags;
    public final LinearLayout panelRoot;
    public final ImageView phoneIcon;
    public final TextView phoneText;
    public final ImageView offlineIcon;
    public final TextView toggleDetailsButton;
    public final ImageView broadcastButton;
    public final ImageView closeButton;
    public final TextView detailLabel;
    public final TextView detailValue;
    public final TextView detailHint;
    public final RecyclerView messageRecycler;
    public final EditText inputField;
    public final Button sendButton;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.phoneIcon, 1);
        VIEWS_WITH_IDS.put(R.id.phoneText, 2);
        VIEWS_WITH_IDS.put(R.id.offlineIcon, 3);
        VIEWS_WITH_IDS.put(R.id.toggleDetailsButton, 4);
        VIEWS_WITH_IDS.put(R.id.broadcastButton, 5);
        VIEWS_WITH_IDS.put(R.id.closeButton, 6);
        VIEWS_WITH_IDS.put(R.id.detailLabel, 7);
        VIEWS_WITH_IDS.put(R.id.detailValue, 8);
        VIEWS_WITH_IDS.put(R.id.detailHint, 9);
        VIEWS_WITH_IDS.put(R.id.messageRecycler, 10);
        VIEWS_WITH_IDS.put(R.id.inputField, 11);
        VIEWS_WITH_IDS.put(R.id.sendButton, 12);
    }

    public DeltaPanelsViewBinding(DataBindingComponent component, View root) {
        // 13 is the array length: the root plus the twelve id-mapped views.
        this(component, root, ViewDataBinding.mapBindings(component, root, 13, INCLUDES, VIEWS_WITH_IDS));
    }

    public DeltaPanelsViewBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        // The slot numbers set in VIEWS_WITH_IDS must match these casts; shifting an index binds
        // the wrong view or throws ClassCastException.
        this.panelRoot = (LinearLayout) views[0];
        this.phoneIcon = (ImageView) views[1];
        this.phoneText = (TextView) views[2];
        this.offlineIcon = (ImageView) views[3];
        this.toggleDetailsButton = (TextView) views[4];
        this.broadcastButton = (ImageView) views[5];
        this.closeButton = (ImageView) views[6];
        this.detailLabel = (TextView) views[7];
        this.detailValue = (TextView) views[8];
        this.detailHint = (TextView) views[9];
        this.messageRecycler = (RecyclerView) views[10];
        this.inputField = (EditText) views[11];
        this.sendButton = (Button) views[12];
        this.dirtyFlags = -1L;
        // Clears the root view's tag left over from mapping.
        this.panelRoot.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // There are no expressions to evaluate, so running the bindings only marks them done,
            // and hasPendingBindings then reports false.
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
            // The view is marked dirty before requestRebind so that the scheduled pass sees
            // pending work.
            this.dirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
