/*
 * Coroutine exception handler that acts only on API levels 26 and 27. There it finds Thread's
 * static getUncaughtExceptionPreHandler by reflection and invokes it. If the result is an
 * UncaughtExceptionHandler, the exception is passed to it on the current thread. The reflective
 * lookup result, a Method or null, is cached in _preHandler, so later calls skip the search.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtExceptionReporter extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this instance until the pre-handler lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public UncaughtExceptionReporter() {
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Object obj = null;
        // On every other API level the exception is ignored here.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Method findPreHandler = findPreHandler();
            // Invoked with a null receiver, which works only because findPreHandler accepts static
            // methods alone.
            Object invoke = findPreHandler != null ? findPreHandler.invoke(null, null) : null;
            // A null result or one of another type leaves obj null, and nothing is called.
            if (invoke instanceof Thread.UncaughtExceptionHandler) {
                obj = invoke;
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) obj;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    public final Method findPreHandler() {
        Object obj = this._preHandler;
        // After the first lookup the field holds a Method or null, and neither equals this. Two
        // threads racing on the first call may both search, and each stores its result.
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
            // Public and static are both required, because the method is later invoked with no
            // target object.
            if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                method = declaredMethod;
            }
        } catch (Throwable unused) {
        }
        // A failed lookup is cached as null, so it is not retried.
        this._preHandler = method;
        return method;
    }
}
