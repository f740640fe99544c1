/*
 * Attaches a suppressed exception to another through Throwable.addSuppressed found by reflection;
 * createDefault returns a new ia0. ReflectionCache looks up the methods once, when it is first
 * initialized. addSuppressed invokes the cached Method, does nothing when none was found, and
 * rethrows any failure unchecked through rethrow.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressionHelper {
    public void addSuppressed(Throwable thrown, Throwable suppressed) {
        // A null argument makes getClass() throw NullPointerException, which the catch rethrows
        // unchanged.
        try {
            thrown.getClass();
            suppressed.getClass();
            Method method = ReflectionCache.addSuppressedMethod;
            if (method != null) {
                method.invoke(thrown, suppressed);
            }
        } catch (Throwable t) {
            // Failures pass through as they are, so an exception thrown inside addSuppressed
            // itself surfaces wrapped in InvocationTargetException. The throw before the call only
            // satisfies the compiler, because rethrow never returns.
            throw rethrow(t);
        }
    }

    public vw1 createDefault() {
        return new ia0();
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable escapes with its own type.
        throw (T) thrown;
    }

    public static final class ReflectionCache {
        public static final ReflectionCache INSTANCE = new ReflectionCache();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        // Looks up Throwable.addSuppressed(Throwable) and Throwable.getSuppressed() reflectively.
        static {
            // getMethods lists Throwable's public methods, including inherited ones.
            Method[] methods = Throwable.class.getMethods();
            Method addSuppressed = null;
            int length = methods.length;
            int index = 0;
            while (index < length) {
                Method candidate = methods[index];
                if (mr0.a(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    parameterTypes.getClass();
                    // A candidate is accepted only when its parameter types, passed through q8.z,
                    // equal Throwable.class under mr0.a. The first match wins, and the field stays
                    // null if nothing matches.
                    if (mr0.a(q8.z(parameterTypes), Throwable.class)) {
                        addSuppressed = candidate;
                        break;
                    }
                }
                index++;
            }
            addSuppressedMethod = addSuppressed;
            Method getSuppressed = null;
            // getSuppressed is matched by name alone, without checking its parameters.
            for (Method candidate : methods) {
                if (mr0.a(candidate.getName(), "getSuppressed")) {
                    getSuppressed = candidate;
                    break;
                }
            }
            getSuppressedMethod = getSuppressed;
        }
    }
}
