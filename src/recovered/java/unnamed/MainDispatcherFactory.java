/*
 * Supplies a main-thread dispatcher built on the Android main Looper, wrapping a handler from
 * HandlerFactory.create(looper, true) in a HandlerDispatcher. When no main looper exists, it
 * reports this through Diagnostics and returns null. Its load priority is half of
 * Integer.MAX_VALUE.
 */
package unnamed;

import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public final class MainDispatcherFactory implements DispatcherFactory {
    @Override
    public String getDescription() {
        return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
    }

    @Override
    public MainDispatcherName createDispatcher(List allFactories) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Looper looper = Looper.getMainLooper();
        if (looper != null) {
            return new HandlerDispatcher(HandlerFactory.create(looper, true), null, 2, null);
        }
        Diagnostics.report("The main looper is not available");
        return null;
    }

    @Override
    public int getLoadPriority() {
        return Integer.MAX_VALUE / 2;
    }
}
