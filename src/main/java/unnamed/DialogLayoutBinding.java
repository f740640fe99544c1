/*
 * View holder for a dialog layout. It keeps final references to three buttons and three text
 * views, all passed to the constructor once, so code using the binding reaches those views
 * directly without looking them up.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.ViewDataBinding;

public abstract class DialogLayoutBinding extends ViewDataBinding {
   public final AppCompatButton confirmButton;
   public final AppCompatButton cancelButton;
   public final AppCompatButton neutralButton;
   public final TextView titleView;
   public final TextView messageView;
   public final TextView footerView;

   public DialogLayoutBinding(Object bindingComponent, View root, int localFieldCount, AppCompatButton confirmButton, AppCompatButton cancelButton, AppCompatButton neutralButton, TextView titleView, TextView messageView, TextView footerView) {
      // The first three arguments go to ViewDataBinding unchanged.
      super(bindingComponent, root, localFieldCount);
      this.confirmButton = confirmButton;
      this.cancelButton = cancelButton;
      this.neutralButton = neutralButton;
      this.titleView = titleView;
      this.messageView = messageView;
      this.footerView = footerView;
   }
}
