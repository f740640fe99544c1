/*
 * Data-binding base class that keeps typed references to the views of one layout: an edit text, an
 * image view and three text views, all fixed at construction.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class FormViewBinding extends ViewDataBinding {

    public final EditText etId;

    public final ImageView ivAvatar;

    public final TextView tvStatus;

    public final TextView tvTime;

    public final TextView tvTitle;

    /**
     * Parameters are not in field order: the sixth argument becomes tvStatus, the seventh tvTitle
     * and the last tvTime.
     */
    public FormViewBinding(Object obj, View view, int i, EditText editText, ImageView imageView, TextView tvStatus, 
            TextView tvTitle, TextView textView) {
        super(obj, view, i);
        this.etId = editText;
        this.ivAvatar = imageView;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
        this.tvTime = textView;
    }
}
