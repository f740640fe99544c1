/*
 * Context element that is its own key, with one shared INSTANCE. plus, fold, minusKey and get all
 * defer to the default element behavior in TaskContext.ContextElement.Defaults, so it acts as a
 * plain keyed element that carries no data.
 */
package unnamed;

public final class EmptyContextElement implements TaskContext.ContextElement, TaskContext.ContextKey {
    public static final EmptyContextElement INSTANCE = new EmptyContextElement();

    @Override
    public TaskContext plus(TaskContext context) {
        return TaskContext.ContextElement.Defaults.plus(this, context);
    }

    @Override
    public Object fold(Object obj, Func2 operation) {
        return TaskContext.ContextElement.Defaults.fold(this, obj, operation);
    }

    @Override
    public TaskContext minusKey(TaskContext.ContextKey key) {
        return TaskContext.ContextElement.Defaults.minusKey(this, key);
    }

    @Override
    public TaskContext.ContextElement get(TaskContext.ContextKey key) {
        return TaskContext.ContextElement.Defaults.get(this, key);
    }

    /**
     * Returning itself makes the one instance both the element and the key used to find it.
     */
    @Override
    public TaskContext.ContextKey getKey() {
        return this;
    }
}
