/*
 * Null-checks source and callback, combines them with argument through nr0.a and nr0.b, then calls
 * j with k12.a(lt2.a).
 */
package unnamed;

public abstract class ObservableUtils {
    public static final void start(zf0 source, Object argument, qp callback) {
        source.getClass();
        callback.getClass();
        nr0.b(nr0.a(source, argument, callback)).j(k12.a(lt2.a));
    }

}
