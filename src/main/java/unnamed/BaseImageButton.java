/*
 * Abstract ImageButton base whose only constructor passes the Context to ImageButton.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageButton;

public abstract class BaseImageButton extends ImageButton {
    protected BaseImageButton(Context context) {
        super(context);
    }
}
