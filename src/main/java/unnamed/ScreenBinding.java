/*
 * Declares the eleven views of a screen with a header and two rows as final fields. The
 * constructor fills them once, for the binding subclass to read and bind.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Views of a screen with a header (icon, title, subtitle), a primary and a secondary row and a close
 * icon, which {@link ScreenDataBinding} binds.
 */
public abstract class ScreenBinding extends ViewDataBinding {
    public final ImageView closeIcon;
    public final ImageView headerIcon;
    public final LinearLayout headerLayout;
    public final ImageView primaryIcon;
    public final ImageView secondaryIcon;
    public final LinearLayout primaryRow;
    public final LinearLayout secondaryRow;
    public final TextView subtitleText;
    public final TextView primaryText;
    public final TextView titleText;
    /**
     * The root view passed to the superclass is a separate argument from rootLayout. The
     * constructor does not check that they are the same view.
     */
    public final FrameLayout rootLayout;

    /**
     * Stores each view exactly as passed, with no null checks, so a null argument leaves its field
     * null.
     */
    public ScreenBinding(Object bindingComponent, View root, int localFieldCount, ImageView closeIcon,
            ImageView headerIcon, LinearLayout headerLayout, ImageView primaryIcon, ImageView secondaryIcon,
            LinearLayout primaryRow, LinearLayout secondaryRow, TextView subtitleText, TextView primaryText,
            TextView titleText, FrameLayout rootLayout) {
        // super must run before the fields are set. It receives the binding component, the root
        // view, and the count of local observable fields that ViewDataBinding tracks.
        super(bindingComponent, root, localFieldCount);
        this.closeIcon = closeIcon;
        this.headerIcon = headerIcon;
        this.headerLayout = headerLayout;
        this.primaryIcon = primaryIcon;
        this.secondaryIcon = secondaryIcon;
        this.primaryRow = primaryRow;
        this.secondaryRow = secondaryRow;
        this.subtitleText = subtitleText;
        this.primaryText = primaryText;
        this.titleText = titleText;
        this.rootLayout = rootLayout;
    }
}
