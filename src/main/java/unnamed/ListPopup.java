/*
 * Contract for a popup that shows, dismisses, reports visibility and exposes its ListView.
 */
package unnamed;

import android.widget.ListView;

public interface ListPopup {

    public void show();

    public void dismiss();

    public boolean isShowing();

    public ListView getListView();
}
