/*
 * Reports whether the app runs as an instant app and caches the answer together with the
 * application context it was computed for. A call with a different application context recomputes
 * the answer. The method is synchronized, so both static fields change together.
 */
package unnamed;

import android.content.Context;

public abstract class InstantAppDetector {
    public static Context appContext;
    public static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        if (cachedContext != null) {
            Boolean cached = cachedInstantApp;
            if (cached != null && cachedContext == applicationContext) {
                return cached.booleanValue();
            }
        }
        // Clearing first means a lookup that throws leaves no stale answer, and the next call
        // recomputes.
        cachedInstantApp = null;
        // When vo1.g() is true, the PackageManager answers directly; otherwise the answer is true
        // exactly when the named class loads through the caller's class loader.
        if (vo1.g()) {
            cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedInstantApp = false;
            }
        }
        appContext = applicationContext;
        return cachedInstantApp.booleanValue();
    }
}
