package unnamed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Navigator.getInstance().push(this);
        binding = DataBindingUtil.setContentView(this, getLayoutId());
        initView(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Navigator.getInstance().remove(this);
        binding = null;
        super.onDestroy();
    }
}
