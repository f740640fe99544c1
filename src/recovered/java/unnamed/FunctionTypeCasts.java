/*
 * Checks that a value is a function of a given arity and raises ClassCastException otherwise.
 * Arity comes from ArityFunction.getArity() where available, else from the FuncN interface the
 * value implements, and the exception passes through sanitizeThrowable before it is thrown.
 */
package unnamed;

public abstract class FunctionTypeCasts {
    /**
     * null passes unchecked. castToFunction(f, 2) returns f for a FunctionMarker Func2, and throws
     * "<class> cannot be cast to kotlin.jvm.functions.Function2" for anything else.
     */
    public static Object castToFunction(Object obj, int i) {
        if (obj != null && !isFunctionOfArity(obj, i)) {
            throwCastError(obj, "kotlin.jvm.functions.Function" + i);
        }
        return obj;
    }

    public static Throwable sanitizeThrowable(Throwable th) {
        return ObjectUtils2.sanitizeStackTrace(th, FunctionTypeCasts.class.getName());
    }

    /**
     * ArityFunction is checked first so its reported arity wins; unrecognized values give -1,
     * which no non-negative requested arity matches.
     */
    public static int getFunctionArity(Object obj) {
        if (obj instanceof ArityFunction) {
            return ((ArityFunction) obj).getArity();
        }
        if (obj instanceof Func0) {
            return 0;
        }
        if (obj instanceof Func1) {
            return 1;
        }
        if (obj instanceof Func2) {
            return 2;
        }
        if (obj instanceof Func3) {
            return 3;
        }
        if (obj instanceof Func4) {
            return 4;
        }
        return obj instanceof Func6 ? 6 : -1;
    }

    /**
     * Also requires FunctionMarker, so a bare FuncN without the marker fails.
     */
    public static boolean isFunctionOfArity(Object obj, int i) {
        return (obj instanceof FunctionMarker) && getFunctionArity(obj) == i;
    }

    /**
     * Declared to return the exception so callers can write throw around it, but it always throws
     * itself.
     */
    public static ClassCastException throwCastException(ClassCastException classCastException) {
        throw ((ClassCastException) sanitizeThrowable(classCastException));
    }

    public static void throwCastError(Object obj, String str) {
        throwClassCast((obj == null ? "null" : obj.getClass().getName()) + " cannot be cast to " + str);
    }

    public static void throwClassCast(String str) {
        throw throwCastException(new ClassCastException(str));
    }
}
