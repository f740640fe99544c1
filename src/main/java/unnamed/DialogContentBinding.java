/*
 * Data-binding holder for a dialog layout. Its buttons, icon, checkbox, container and two text
 * views are exposed as final fields, which a subclass fills through the constructor.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.ViewDataBinding;

public abstract class DialogContentBinding extends ViewDataBinding {
    public final Button cancelButton;
    public final AppCompatButton confirmButton;
    public final LinearLayout container;
    public final ImageView iconImage;
    public final CheckBox checkBox;
    public final TextView messageText;
    public final TextView titleText;

    /**
     * The arguments arrive in a different order from the field declarations. The ImageView comes
     * before the CheckBox and the LinearLayout after it, the first TextView becomes the title and
     * the second the message, so callers must keep this order.
     */
    public DialogContentBinding(Object obj, View view, int i, Button button, AppCompatButton appCompatButton, ImageView imageView, CheckBox checkBox, LinearLayout linearLayout, TextView textView, TextView textView2) {
        super(obj, view, i);
        this.cancelButton = button;
        this.confirmButton = appCompatButton;
        this.iconImage = imageView;
        this.checkBox = checkBox;
        this.container = linearLayout;
        this.titleText = textView;
        this.messageText = textView2;
    }
}
