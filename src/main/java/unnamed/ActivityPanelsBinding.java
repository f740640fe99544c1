/*
 * Holds direct references to the views of the developer test bench layout, so the activity can
 * reach the mode and scale radio groups and the buttons without looking them up again. The short
 * constructor has mapBindings walk the inflated tree and fill a 22-slot array, putting each view
 * whose id is in VIEWS_WITH_IDS at its mapped index and the root at slot 0. The long constructor
 * then casts each slot into its field. No expressions are bound, so the dirty-flag methods only
 * track whether a rebind was requested.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/** Binding of activity_panels, the developer test bench: its two radio groups and its buttons. */
public class ActivityPanelsBinding extends ViewDataBinding {
    public static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps each layout id to its slot in the views array. Slots start at 1 because slot 0 holds
     * the root. Adding a view needs a new id here, a new slot, a matching cast in the constructor
     * and a larger count in mapBindings.
     */
    public static final SparseIntArray VIEWS_WITH_IDS;
    /**
     * Non-zero while a rebind is pending. It is read and written under this binding's monitor.
     */
    public long dirtyFlags;
    public final ScrollView rootLayout;
    public final RadioGroup modeGroup;
    public final RadioGroup scaleGroup;
    public final Button btnProjection;
    public final Button btnStopAll;
    public final Button btnFloatToggle;
    public final Button btnFloatStop;
    public final Button btnFloatReset;
    public final Button btnFloatShow;
    public final Button btnSlotOne;
    public final Button startLlmButton;
    public final Button stopLlmButton;
    public final Button qnnModel1Button;
    public final Button qnnModel2Button;
    public final Button augmentMatchButton;
    public final Button canBePurchasedButton;
    public final Button healthBarButton;
    public final Button prepareStatsButton;
    public final Button runeSelectionButton;
    public final Button heroRecognitionButton;
    public final Button streakDetectionButton;
    public final Button shortTermMemoryButton;

    static {
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.modeGroup, 1);
        VIEWS_WITH_IDS.put(R.id.scaleGroup, 2);
        VIEWS_WITH_IDS.put(R.id.btnProjection, 3);
        VIEWS_WITH_IDS.put(R.id.btnStopAll, 4);
        VIEWS_WITH_IDS.put(R.id.btnFloatToggle, 5);
        VIEWS_WITH_IDS.put(R.id.btnFloatStop, 6);
        VIEWS_WITH_IDS.put(R.id.btnFloatReset, 7);
        VIEWS_WITH_IDS.put(R.id.btnFloatShow, 8);
        VIEWS_WITH_IDS.put(R.id.btnSlotOne, 9);
        VIEWS_WITH_IDS.put(R.id.startLlmButton, 10);
        VIEWS_WITH_IDS.put(R.id.stopLlmButton, 11);
        VIEWS_WITH_IDS.put(R.id.qnnModel1Button, 12);
        VIEWS_WITH_IDS.put(R.id.qnnModel2Button, 13);
        VIEWS_WITH_IDS.put(R.id.augmentMatchButton, 14);
        VIEWS_WITH_IDS.put(R.id.canBePurchasedButton, 15);
        VIEWS_WITH_IDS.put(R.id.healthBarButton, 16);
        VIEWS_WITH_IDS.put(R.id.prepareStatsButton, 17);
        VIEWS_WITH_IDS.put(R.id.runeSelectionButton, 18);
        VIEWS_WITH_IDS.put(R.id.heroRecognitionButton, 19);
        VIEWS_WITH_IDS.put(R.id.streakDetectionButton, 20);
        VIEWS_WITH_IDS.put(R.id.shortTermMemoryButton, 21);
    }

    public ActivityPanelsBinding(DataBindingComponent component, View root) {
        // 22 is the slot count: the root plus the 21 mapped ids. A smaller count would leave the
        // higher slots out of the array, and the casts below would fail.
        this(component, root, ViewDataBinding.mapBindings(component, root, 22, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityPanelsBinding(DataBindingComponent component, View root, Object[] views) {
        super(component, root, 0);
        // Slot 0 is the inflated root, so the layout's root must be a ScrollView for this cast to
        // succeed.
        this.rootLayout = (ScrollView) views[0];
        this.modeGroup = (RadioGroup) views[1];
        this.scaleGroup = (RadioGroup) views[2];
        this.btnProjection = (Button) views[3];
        this.btnStopAll = (Button) views[4];
        this.btnFloatToggle = (Button) views[5];
        this.btnFloatStop = (Button) views[6];
        this.btnFloatReset = (Button) views[7];
        this.btnFloatShow = (Button) views[8];
        this.btnSlotOne = (Button) views[9];
        this.startLlmButton = (Button) views[10];
        this.stopLlmButton = (Button) views[11];
        this.qnnModel1Button = (Button) views[12];
        this.qnnModel2Button = (Button) views[13];
        this.augmentMatchButton = (Button) views[14];
        this.canBePurchasedButton = (Button) views[15];
        this.healthBarButton = (Button) views[16];
        this.prepareStatsButton = (Button) views[17];
        this.runeSelectionButton = (Button) views[18];
        this.heroRecognitionButton = (Button) views[19];
        this.streakDetectionButton = (Button) views[20];
        this.shortTermMemoryButton = (Button) views[21];
        this.dirtyFlags = -1L;
        this.rootLayout.setTag(null);
        // Records this binding on the root view so the binding can be found again from that view.
        this.setRootTag(root);
        // Sets the flag to 1, replacing the -1 set above, and schedules a rebind.
        // hasPendingBindings therefore reports true until executeBindings runs.
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Nothing is bound from data, so a rebind only clears the pending state.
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
            this.dirtyFlags = 1L;
        }
        // Runs after the synchronized block, so the monitor is not held while the rebind is
        // scheduled.
        this.requestRebind();
    }
}
