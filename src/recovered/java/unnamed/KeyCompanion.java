/*
 * Narrowing function for BaseCoroutineDispatcher.Key: it returns the context element as a
 * BaseCoroutineDispatcher, or null for any other element type.
 */
package unnamed;

public final class KeyCompanion extends IntValueHolder implements UnaryFunction {
    public static final KeyCompanion INSTANCE = new KeyCompanion();

    public KeyCompanion() {
        super(1);
    }

    public final BaseCoroutineDispatcher asDispatcher(TaskContext.Element element) {
        if (element instanceof BaseCoroutineDispatcher) {
            return (BaseCoroutineDispatcher) element;
        }
        return null;
    }

    @Override
    public Object invoke(Object element) {
        return asDispatcher((TaskContext.Element) element);
    }
}
