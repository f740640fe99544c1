package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.ui.activity.ModelPreparationActivity;

/**
 * Base of the app's screens: sets the layout that {@link #getLayoutId()} names, binds it into
 * {@link #binding}, then runs {@link #initView(Bundle)}. Each screen is kept on the
 * {@link Navigator}'s stack while it lives.
 */
public abstract class BaseActivity<B extends ViewDataBinding> extends AppCompatActivity {

    public B binding;

    public abstract int getLayoutId();

    public void initView(Bundle savedInstanceState) {
    }

    /** Density-independent pixels to pixels, rounded. */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Navigator.getInstance().push(this);
        binding = DataBindingUtil.setContentView(this, getLayoutId());
        initView(savedInstanceState);
    }

    /**
     * Results of the model-preparation screen (request 101) and of the screen-capture consent
     * (request 0) come back to whichever screen started them, so every screen hands them on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!ModelPreparationActivity.handleActivityResult(this, requestCode, resultCode, data)) {
            ScreenCaptureController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        Navigator.getInstance().remove(this);
        binding = null;
        super.onDestroy();
    }
}
