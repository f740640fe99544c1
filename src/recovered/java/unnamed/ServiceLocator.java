/*
 * Process-wide singleton created when the class loads, holding one Loader and one FlagHolder.
 * Reads and writes of INSTANCE lock on the class, and getDefaultLoader goes through getInstance.
 */
package unnamed;

public final class ServiceLocator
{
    public static ServiceLocator INSTANCE;
    public final Loader defaultLoader;
    public final FlagHolder defaultRegistry;
    
    static {
        final ServiceLocator instance = new ServiceLocator();
        synchronized (ServiceLocator.class) {
            ServiceLocator.INSTANCE = instance;
        }
    }
    
    public ServiceLocator() {
        this.defaultLoader = new Loader();
        this.defaultRegistry = new FlagHolder();
    }
    
    public static Loader getDefaultLoader() {
        return getInstance().defaultLoader;
    }
    
    public static ServiceLocator getInstance() {
        synchronized (ServiceLocator.class) {
            return ServiceLocator.INSTANCE;
        }
    }
}
