/*
 * Passes each dispatched slice to every listener in its list, in list order.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CompositeListener implements SliceListener {
    public final List<SliceListener> listeners;

    public CompositeListener(Context context, ListenerConfig listenerConfig) {
        List<SliceListener> listenerList = new ArrayList<>();
        this.listeners = listenerList;
        // Only an enabled config adds the BroadcastListener; otherwise the list stays empty and
        // dispatch does nothing.
        if (listenerConfig.isEnabled()) {
            listenerList.add(new BroadcastListener(context, listenerConfig));
        }
    }

    @Override
    public final void dispatch(SliceBuilder sliceBuilder) {
        for (SliceListener listener : this.listeners) {
            listener.dispatch(sliceBuilder);
        }
    }
}
