package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsBuilders {

    public static final WindowInsets.Builder newBuilder(WindowInsets windowinsets) {
        return new WindowInsets.Builder(windowinsets);
    }
}
