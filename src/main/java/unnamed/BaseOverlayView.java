package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the views shown in overlay windows over a game: inflates the subclass's data-bound
 * layout into itself, then runs the subclass's set-up hooks in order.
 */
public abstract class BaseOverlayView extends FrameLayout {
    public ViewDataBinding binding;

    public BaseOverlayView(Context context) {
        super(context);
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), getLayoutId(), this, true);
        onInitialize(context);
        setupAdapter(context);
        bindListeners(context);
    }

    public abstract int getLayoutId();

    /** Reads the state the views start from. */
    public void onInitialize(Context context) {
    }

    /** Fills the views. */
    public void setupAdapter(Context context) {
    }

    /** Attaches the views' listeners. */
    public void bindListeners(Context context) {
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
