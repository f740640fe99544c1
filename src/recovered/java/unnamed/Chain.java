/*
 * Defines a context element keyed by the shared KEY singleton, with Resolver supplying lookup and
 * removal by key.
 */
package unnamed;

public interface Chain extends TaskContext.Element {

    Sentinel KEY = Sentinel.INSTANCE;

    void release(Disposable disposable);

    Disposable intercept(Disposable disposable);

    abstract static class Resolver {
        /**
         * Returns this element for KEY itself, or for a DerivedKey whose isSubKey accepts the
         * element's key when tryCast succeeds; otherwise it returns null.
         */
        public static TaskContext.Element findBinding(Chain model, TaskContext.Key key) {
            if (key instanceof DerivedKey) {
                return (TaskContext.Element) (((DerivedKey) key).isSubKey(model.getKey()) ? ((DerivedKey) key).tryCast(model) : null);
            }
            return KEY == key ? model : null;
        }

        /**
         * The counterpart of findBinding: a matching key yields the empty context, and any other
         * key leaves the element in place.
         */
        public static TaskContext resolveContext(Chain model, TaskContext.Key key) {
            if (key instanceof DerivedKey) {
                return ((DerivedKey) key).isSubKey(model.getKey()) && ((DerivedKey) key).tryCast(model) != null ? EmptyTaskContext.INSTANCE : model;
            }
            return (KEY == key ? (TaskContext) EmptyTaskContext.INSTANCE : model);
        }
    }

    static final class Sentinel implements TaskContext.Key {
        public static final Sentinel INSTANCE = new Sentinel();

        public Sentinel() {
        }
    }
}
