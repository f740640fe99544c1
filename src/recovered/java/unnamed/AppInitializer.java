/*
 * Process-wide singleton that finds component classes listed in the metadata of the
 * InitializationProvider entry and creates each one after its dependencies. Every result is cached
 * per class in the initialized map. discoverAndInitialize looks up that metadata and passes it to
 * discoverComponents, which records the matching classes and runs doInitialize on each. resolve
 * later returns a cached result, or initializes the class on demand under LOCK. A set of classes
 * currently being built lets doInitialize detect dependency cycles.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.startup.InitializationProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppInitializer {
    /**
     * Guards creation of the singleton and every resolve call.
     */
    public static final Object LOCK = new Object();
    public static volatile AppInitializer sInstance;
    public final Context appContext;
    public final Set discoveredClasses;
    public final Map initialized;

    public AppInitializer(Context context) {
        // Keeping the application context instead of the one passed in means this long-lived
        // singleton never holds on to a shorter-lived context such as an activity.
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads. Calls after the first ignore their context argument.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    public void discoverAndInitialize() {
        try {
            eq2.a("Startup");

            ComponentName componentName = new ComponentName(appContext.getPackageName(), InitializationProvider.class.getName());
            // If the provider is not declared for this package, the lookup throws
            // NameNotFoundException, which is rethrown wrapped in pd2. The finally block runs
            // eq2.b on both outcomes.
            discoverComponents(appContext.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new pd2(e);
        } finally {
            eq2.b();
        }
    }

    public void discoverComponents(Bundle bundle) {
        // A metadata key counts only when its string value equals the resource string yv1.a. The
        // key itself is loaded as a class name, and classes not assignable to yp0 are skipped. A
        // null bundle does nothing.
        String string = appContext.getString(yv1.a);
        if (bundle != null) {
            try {
                // One set is shared by every root. Each successful doInitialize removes its class
                // again, so the set is empty between roots.
                HashSet hashSet = new HashSet();
                for (String str : bundle.keySet()) {
                    if (string.equals(bundle.getString(str, null))) {
                        Class<?> cls = Class.forName(str);
                        if (yp0.class.isAssignableFrom(cls)) {
                            discoveredClasses.add(cls);
                        }
                    }
                }
                // Iterates every class discovered so far, including those from earlier calls. Any
                // that are already built come straight from the cache.
                for (Class clazz : (Set<Class>) discoveredClasses) {
                    doInitialize(clazz, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new pd2(e);
            }
        }
    }

    public Object resolve(Class clazz) {
        Object obj;
        // Holding LOCK means two threads cannot both create the same uncached class.
        synchronized (LOCK) {
            obj = initialized.get(clazz);
            if (obj == null) {
                obj = doInitialize(clazz, new HashSet());
            }
        }
        return obj;
    }

    public final Object doInitialize(Class cls, Set set) {
        Object obj;
        boolean isTracingEnabled = eq2.d();
        try {
            if (isTracingEnabled) {
                eq2.a(cls.getSimpleName());
            }

            // Example: if A depends on B and B depends on A, the set holds A and B when A is
            // reached again. The exception is then wrapped in pd2 by B's catch and again by A's.
            if (set.contains(cls)) {
                String format = String.format(
                        "Cannot initialize %s. Cycle detected.", cls.getName());
                throw new IllegalStateException(format);
            }

            // A cached entry, even a null one, is returned without creating a new instance.
            // resolve relies on this when the stored result is null.
            if (!initialized.containsKey(cls)) {
                set.add(cls);
                try {
                    // Needs a no-argument constructor. Any failure from here on, including a cycle
                    // found deeper down, is rethrown wrapped in pd2.
                    yp0 instance = (yp0) cls.getDeclaredConstructor().newInstance();
                    List dependencies = instance.b();
                    if (!dependencies.isEmpty()) {
                        // Dependencies are built depth-first, before this class's own a call, so
                        // each one is already in the cache when that call runs.
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, set);
                            }
                        }
                    }

                    obj = instance.a(this.appContext);
                    // The class leaves the in-progress set before it is cached, so the set only
                    // ever holds classes still being built.
                    set.remove(cls);
                    initialized.put(cls, obj);
                } catch (Throwable throwable) {
                    throw new pd2(throwable);
                }
            } else {
                obj = initialized.get(cls);
            }
        } finally {
            eq2.b();
        }

        return obj;
    }

    public Object get(Class cls) {
        return resolve(cls);
    }

    /**
     * Reflects only classes found through metadata, not classes first created through resolve.
     */
    public boolean isDiscovered(Class cls) {
        return discoveredClasses.contains(cls);
    }
}
