/*
 * Keeps one state value and pushes it to a set of listeners. The first listener triggers
 * computeInitialState and onActive, and removing the last one triggers onInactive. Listener and
 * state changes all happen under one lock. A newly added listener gets the current state at once
 * on the caller's thread, while setState delivers through the task executor.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class StateTracker {
    public final Context appContext;
    public Object state;
    public final TaskExecutor taskExecutor;
    public final Object lock = new Object();
    public final LinkedHashSet listeners = new LinkedHashSet();

    public StateTracker(Context context, TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
        // Only the application context is stored, not the context passed in.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
    }

    // Delivers the tracker's current state to every listener of the given snapshot.
    public static void notifyListeners(List list, StateTracker stateTracker) {
        for (Listener listener : (List<Listener>) list) {
            // Reads the tracker's state when the task runs, not the value present when it was
            // queued.
            listener.onStateChanged(stateTracker.state);
        }
    }

    public final void addListener(Listener listener) {
        synchronized (this.lock) {
            // Adding a listener already in the set does nothing and sends it no callback.
            if (this.listeners.add(listener)) {
                // Only the first listener computes the initial state, and it does so before
                // onActive.
                if (this.listeners.size() == 1) {
                    this.state = computeInitialState();
                    Logger3 logger = Logger3.get();
                    String tag = ConstraintTrackerTags.getTag();
                    String simpleName = getClass().getSimpleName();
                    logger.log(tag, simpleName + ": initial state = " + this.state);
                    onActive();
                }
                listener.onStateChanged(this.state);
            }
            TraceName traceName = TraceName.INSTANCE;
        }
    }

    public abstract Object computeInitialState();

    public final Context getAppContext() {
        return this.appContext;
    }

    public abstract void onActive();

    public abstract void onInactive();

    public final void removeListener(Listener listener) {
        synchronized (this.lock) {
            // onInactive runs only when a removal actually empties the set.
            if (this.listeners.remove(listener) && this.listeners.isEmpty()) {
                onInactive();
            }
            TraceName traceName = TraceName.INSTANCE;
        }
    }

    public final void setState(Object newState) {
        synchronized (this.lock) {
            Object current = this.state;
            // A null current state always counts as a change; an equal new value is ignored and
            // nobody is notified.
            if (current == null || !ObjectUtils2.areEqual(current, newState)) {
                this.state = newState;
                List snapshot = CollectionUtils.toList(this.listeners);
                this.taskExecutor.getExecutor().execute(() -> notifyListeners(snapshot, this));
                TraceName traceName = TraceName.INSTANCE;
            }
        }
    }
}
