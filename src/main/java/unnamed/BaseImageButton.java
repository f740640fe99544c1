package unnamed;

import android.widget.ImageButton;

public abstract class BaseImageButton extends ImageButton {
    /**
     * Calls the ImageButton constructor with a null Context.
     */
    protected BaseImageButton() {
        super(null);
    }
}
