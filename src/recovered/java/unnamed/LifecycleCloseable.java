/*
 * Closeable that accepts dq0 tasks through submit, with close bound to the lifecycle's ON_DESTROY
 * event.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import java.io.Closeable;

public interface LifecycleCloseable extends Closeable, rw0, bg1 {
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    mj2 submit(dq0 callable);
}
