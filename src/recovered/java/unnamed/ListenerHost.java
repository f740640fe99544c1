/*
 * Holds an enabled flag, an optional jf0 parent and a copy-on-write list of kg listeners for
 * subclasses that implement run. setEnabled calls parent.b() on every call, changed or not.
 * cancelAll cancels each listener in the snapshot taken when iteration starts, so adding or
 * removing listeners meanwhile does not disturb it.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerHost {
    public jf0 parent;
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;

    public ListenerHost(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public final void addListener(kg listener) {
        // getClass() makes a null listener fail with NullPointerException before it reaches the
        // list.
        listener.getClass();
        this.listeners.add(listener);
    }

    public final jf0 getParent() {
        return this.parent;
    }

    public void onInit() {
    }

    public void onReceive(RtcEvent event) {
        event.getClass();
    }

    public void onSend(RtcEvent event) {
        event.getClass();
    }

    public abstract void run();

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void cancelAll() {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            ((kg) iterator.next()).cancel();
        }
    }

    public final void removeListener(kg listener) {
        listener.getClass();
        this.listeners.remove(listener);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        jf0 current = this.parent;
        if (current != null) {
            current.b();
        }
    }

    public final void setParent(jf0 parent) {
        this.parent = parent;
    }
}
