/*
 * Keeps the five views of a bound row layout in final fields, so the subclass binding and its
 * callers reach them without view lookups; the constructor hands the binding component, root view
 * and local field count to ViewDataBinding.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Views of fragment_robot (a LinearLayout row of three icons and a label), which
 * {@link CardLayoutBinding} binds.
 */
public abstract class CardLayoutBindingBase extends ViewDataBinding {
    public final LinearLayout rootLayout;
    public final ImageView firstIcon;
    public final ImageView secondIcon;
    public final ImageView thirdIcon;
    public final TextView label;

    public CardLayoutBindingBase(Object bindingComponent, View root, int localFieldCount, LinearLayout rootLayout,
            ImageView firstIcon, ImageView secondIcon, ImageView thirdIcon, TextView label) {
        // The super call has to come first, so the view fields are assigned only after
        // ViewDataBinding has set itself up on the root.
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
        this.thirdIcon = thirdIcon;
        this.label = label;
    }
}
