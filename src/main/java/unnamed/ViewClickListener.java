/*
 * Callback interface whose single method receives a View when invoked.
 */
package unnamed;

import android.view.View;

public interface ViewClickListener {
    void onClick(View view);
}
