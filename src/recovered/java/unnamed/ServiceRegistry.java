/*
 * Discovers PluggableService implementations once, when the class initializes, and forwards
 * throwables to the current thread's uncaught exception handler.
 */
package unnamed;

import java.util.Collection;
import java.util.ServiceLoader;

public abstract class ServiceRegistry {

    /**
     * The lazy ServiceLoader iterator is drained into a collection, so discovery runs only once.
     */
    public static final Collection SERVICES = (Collection) SequenceCollector.toList(IteratorSequences.asSequence(ServiceLoader.load(PluggableService.class, PluggableService.class.getClassLoader()).iterator()));

    public static final Collection getServices() {
        return SERVICES;
    }

    public static final void reportUncaught(Throwable th) {
        Thread currentThread = Thread.currentThread();
        // getUncaughtExceptionHandler falls back to the thread group when the thread has no
        // handler of its own.
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, th);
    }
}
