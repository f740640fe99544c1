/*
 * Singleton listener that passes each event to BirthEvents.handle, casting the second argument to
 * bd1, which throws ClassCastException for any other type.
 */
package unnamed;

public final class ConsumerSingleton implements BirthEventListener {
    public static final ConsumerSingleton INSTANCE = new ConsumerSingleton();

    public static BirthEventListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onEvent(Object e, Object e2) {
        BirthEvents.handle(e, (bd1) e2);
    }
}
