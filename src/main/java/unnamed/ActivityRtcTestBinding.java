/*
 * Maps the RTC test layout's views onto the fields that DialogLayoutBinding holds: three buttons
 * and three text views. It adds its own LinearLayout root. mapBindings fills a 7-slot array by the
 * ids in sViewsWithIds, with the root at slot 0. The constructor passes the slots to the
 * superclass constructor and keeps only the root itself. The dirty flag records a requested
 * rebind, and executeBindings clears it because no data is bound.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_rtc_test: the RTC test page's pipeline label, three buttons, status and log.
 */
public class ActivityRtcTestBinding extends DialogLayoutBinding {
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    public final LinearLayout rootLayout;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.rtc_message_view, 1);
        sparseIntArray.put(R.id.rtc_cancel_button, 2);
        sparseIntArray.put(R.id.rtc_neutral_button, 3);
        sparseIntArray.put(R.id.rtc_confirm_button, 4);
        sparseIntArray.put(R.id.rtc_footer_view, 5);
        sparseIntArray.put(R.id.rtc_title_view, 6);
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    public ActivityRtcTestBinding(DataBindingComponent component, View view, Object[] views) {
        // Slots are passed out of index order: 4 is rtc_confirm_button, 2 rtc_cancel_button, 3
        // rtc_neutral_button, 6 rtc_title_view, 1 rtc_message_view and 5 rtc_footer_view.
        // Renumbering the ids above means updating these indexes.
        super(component, view, 0, (AppCompatButton) views[4], (AppCompatButton) views[2], (AppCompatButton) views[3],
                (TextView) views[6], (TextView) views[1], (TextView) views[5]);
        this.mDirtyFlags = -1L;
        // Slot 0 is the inflated root, so the layout's root must be a LinearLayout.
        LinearLayout linearLayout = (LinearLayout) views[0];
        this.rootLayout = linearLayout;
        linearLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    public ActivityRtcTestBinding(DataBindingComponent component, View view) {
        // 7 slots: the root plus the six mapped ids.
        this(component, view, ViewDataBinding.mapBindings(component, view, 7, sIncludes, sViewsWithIds));
    }
}
