/*
 * Looks up the game-detail screen's ten views directly with findViewById instead of mapBindings.
 * There is no id-to-index table and no dirty flag, and a missing id simply leaves its field null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_game_detail: header with back and start buttons, two tabs (stats and match
 * review) with their indicators and containers.
 */
public class ActivityGameDetailBinding extends ViewDataBinding {
    public final View headerBackground;
    public final View backButton;
    public final View infoButton;
    public final TextView titleText;
    public final TextView firstTabText;
    public final TextView secondTabText;
    public final ImageView firstIndicator;
    public final ImageView secondIndicator;
    public final LinearLayout statsContainer;
    public final LinearLayout reviewContainer;

    public ActivityGameDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Each generic findViewById result is cast to the field's declared type, so a layout view
        // of another class makes construction fail with a ClassCastException. backButton and
        // infoButton are typed View, so they accept any widget.
        headerBackground = root.findViewById(R.id.headerBackground);
        backButton = root.findViewById(R.id.backButton);
        infoButton = root.findViewById(R.id.infoButton);
        titleText = root.findViewById(R.id.titleText);
        firstTabText = root.findViewById(R.id.firstTabText);
        secondTabText = root.findViewById(R.id.secondTabText);
        firstIndicator = root.findViewById(R.id.firstIndicator);
        secondIndicator = root.findViewById(R.id.secondIndicator);
        statsContainer = root.findViewById(R.id.statsContainer);
        reviewContainer = root.findViewById(R.id.reviewContainer);
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // No view is bound from data, so a bind pass is never pending, and invalidateAll and
        // executeBindings have nothing to do.
        return false;
    }

    @Override
    public void executeBindings() {
    }
}
