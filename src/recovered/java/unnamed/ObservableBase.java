/*
 * Fragment base class that keeps change listeners in a LinkedHashSet, so re-adding one returns
 * false and iteration keeps insertion order.
 */
package unnamed;

import java.util.LinkedHashSet;

public abstract class ObservableBase extends Fragment {
    public final LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<>();

    public boolean addListener(ChangeListener listener) {
        return this.listeners.add(listener);
    }

    public void clearListeners() {
        this.listeners.clear();
    }
}
