/*
 * Binds a layout that has no bound variables: the 61 views found by `mapBindings` are cast and
 * handed to the `GameBinding` base, and `mDirtyFlags` only records whether a rebind was requested.
 * Slot 0 holds the root `FrameLayout`. The table built in the static block gives every other view
 * id its slot, 1 to 60. The two-argument constructor builds the view array and passes it on to the
 * array constructor. That constructor marks the binding dirty and requests a rebind, and
 * `executeBindings` later clears the flags without touching any view.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.ui.view.RoundImageView;

public class ContentLayoutBinding extends GameBinding {
    /**
     * Null because the layout includes no other layouts; `mapBindings` receives it together with
     * the id table.
     */
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the `views` array given to the constructor. The root is not
     * listed because it always takes slot 0.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * A nonzero value means bindings are pending. The constructor sets it to -1, `invalidateAll`
     * sets it to 1 and `executeBindings` sets it to 0. Every read and write after construction
     * happens while holding the lock on this object.
     */
    public long mDirtyFlags;
    /**
     * The root view, taken from slot 0 of the mapped views.
     */
    public final FrameLayout rootLayout;

    static {
        // Each index here must match the cast in the constructor: `headerImage` goes to slot 3 and
        // is cast to `ImageView`, and `submitButton` goes to slot 60 and is cast to
        // `AppCompatButton`. Changing one side alone puts the wrong view in a base field or throws
        // `ClassCastException`.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(ResIds.contentLayout, 1);
        sparseIntArray.put(ResIds.titleLayout, 2);
        sparseIntArray.put(ResIds.headerImage, 3);
        sparseIntArray.put(ResIds.firstTabLayout, 4);
        sparseIntArray.put(ResIds.secondTabLayout, 5);
        sparseIntArray.put(ResIds.thirdTabLayout, 6);
        sparseIntArray.put(ResIds.fourthTabLayout, 7);
        sparseIntArray.put(ResIds.fifthTabLayout, 8);
        sparseIntArray.put(ResIds.headerLayout, 9);
        sparseIntArray.put(ResIds.headerIcon, 10);
        sparseIntArray.put(ResIds.headerText, 11);
        sparseIntArray.put(ResIds.statusLayout, 12);
        sparseIntArray.put(ResIds.statusImage, 13);
        sparseIntArray.put(ResIds.statusText, 14);
        sparseIntArray.put(ResIds.firstPanelLayout, 15);
        sparseIntArray.put(ResIds.secondPanelLayout, 16);
        sparseIntArray.put(ResIds.firstModeLayout, 17);
        sparseIntArray.put(ResIds.secondModeLayout, 18);
        sparseIntArray.put(ResIds.thirdModeLayout, 19);
        sparseIntArray.put(ResIds.optionScroll, 20);
        sparseIntArray.put(ResIds.firstOptionRow, 21);
        sparseIntArray.put(ResIds.secondOptionRow, 22);
        sparseIntArray.put(ResIds.thirdOptionRow, 23);
        sparseIntArray.put(ResIds.summaryText, 24);
        sparseIntArray.put(ResIds.firstDividerLayout, 25);
        sparseIntArray.put(ResIds.firstSlotLayout, 26);
        sparseIntArray.put(ResIds.firstSlotImage, 27);
        sparseIntArray.put(ResIds.firstSlotFirstText, 28);
        sparseIntArray.put(ResIds.firstSlotSecondText, 29);
        sparseIntArray.put(ResIds.firstSlotThirdText, 30);
        sparseIntArray.put(ResIds.firstSlotFourthText, 31);
        sparseIntArray.put(ResIds.secondSlotLayout, 32);
        sparseIntArray.put(ResIds.secondSlotImage, 33);
        sparseIntArray.put(ResIds.secondSlotFirstText, 34);
        sparseIntArray.put(ResIds.secondSlotSecondText, 35);
        sparseIntArray.put(ResIds.secondSlotThirdText, 36);
        sparseIntArray.put(ResIds.secondDividerLayout, 37);
        sparseIntArray.put(ResIds.thirdSlotLayout, 38);
        sparseIntArray.put(ResIds.thirdSlotImage, 39);
        sparseIntArray.put(ResIds.thirdSlotFirstText, 40);
        sparseIntArray.put(ResIds.thirdSlotSecondText, 41);
        sparseIntArray.put(ResIds.thirdSlotThirdText, 42);
        sparseIntArray.put(ResIds.fourthSlotLayout, 43);
        sparseIntArray.put(ResIds.fourthSlotImage, 44);
        sparseIntArray.put(ResIds.fourthSlotFirstText, 45);
        sparseIntArray.put(ResIds.fourthSlotSecondText, 46);
        sparseIntArray.put(ResIds.fourthSlotThirdText, 47);
        sparseIntArray.put(ResIds.thirdDividerLayout, 48);
        sparseIntArray.put(ResIds.fifthSlotLayout, 49);
        sparseIntArray.put(ResIds.fifthSlotImage, 50);
        sparseIntArray.put(ResIds.fifthSlotFirstText, 51);
        sparseIntArray.put(ResIds.fifthSlotSecondText, 52);
        sparseIntArray.put(ResIds.fifthSlotThirdText, 53);
        sparseIntArray.put(ResIds.firstActionRow, 54);
        sparseIntArray.put(ResIds.secondActionRow, 55);
        sparseIntArray.put(ResIds.resultLayout, 56);
        sparseIntArray.put(ResIds.resultScroll, 57);
        sparseIntArray.put(ResIds.inputLayout, 58);
        sparseIntArray.put(ResIds.inputEdit, 59);
        sparseIntArray.put(ResIds.submitButton, 60);
    }

    @Override
    public void executeBindings() {
        // With no variables to push into views, running the bindings only needs to mark the state
        // clean.
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value counts as pending, including the -1 set during construction.
            if (this.mDirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The flag is set under the lock before `requestRebind` asks the base binding to
            // schedule a pass, so that pass sees pending work.
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    public ContentLayoutBinding(DataBindingComponent component, View view, Object[] views) {
        // Slots are passed in the order of the base constructor's parameters, not in table order.
        // For example, `firstOptionRow` in slot 21 comes first and `headerIcon` in slot 10 comes
        // last.
        super(component, view, 0, (LinearLayout) views[21], (LinearLayout) views[22], (LinearLayout) views[23], (LinearLayout) views[54], (LinearLayout) views[55], (LinearLayout) views[4], (LinearLayout) views[5], (LinearLayout) views[6], (LinearLayout) views[7], (LinearLayout) views[8], (LinearLayout) views[17], (LinearLayout) views[18], (LinearLayout) views[19], (LinearLayout) views[12], (LinearLayout) views[9], (AppCompatButton) views[60], (EditText) views[59], (LinearLayout) views[1], (ImageView) views[3], (LinearLayout) views[26], (LinearLayout) views[32], (LinearLayout) views[38], (LinearLayout) views[43], (LinearLayout) views[49], (RoundImageView) views[27], (RoundImageView) views[33], (RoundImageView) views[39], (RoundImageView) views[44], (RoundImageView) views[50], (LinearLayout) views[58], (LinearLayout) views[25], (LinearLayout) views[37], (LinearLayout) views[48], (LinearLayout) views[2], (LinearLayout) views[15], (LinearLayout) views[56], (LinearLayout) views[16], (ScrollView) views[57], (ScrollView) views[20], (TextView) views[14], (TextView) views[11], (TextView) views[31], (TextView) views[29], (TextView) views[30], (TextView) views[28], (TextView) views[36], (TextView) views[35], (TextView) views[34], (TextView) views[42], (TextView) views[41], (TextView) views[40], (TextView) views[47], (TextView) views[46], (TextView) views[45], (TextView) views[53], (TextView) views[52], (TextView) views[51], (TextView) views[24], (ImageView) views[13], (ImageView) views[10]);
        // All bits are set so the binding counts as pending even before `invalidateAll` overwrites
        // the value with 1.
        this.mDirtyFlags = -1L;
        FrameLayout frameLayout = (FrameLayout) views[0];
        this.rootLayout = frameLayout;
        frameLayout.setTag(null);
        // Stores this binding on the root view so the binding can be found from the view later.
        setRootTag(view);
        invalidateAll();
    }

    public ContentLayoutBinding(DataBindingComponent component, View view) {
        // 61 is the array length: the root in slot 0 plus the 60 ids in the table.
        this(component, view, ViewDataBinding.mapBindings(component, view, 61, sIncludes, sViewsWithIds));
    }
}
