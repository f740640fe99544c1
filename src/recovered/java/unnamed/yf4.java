/*
 * Singleton that finds message info for jg4 subclasses. messageInfoFor takes the class's default
 * instance, calls dynamicMethod with code 3 and casts the result to MessageProvider. isSupported
 * applies the same jg4 subtype test.
 */
package unnamed;

public final class yf4 implements rh4 {
    public static final yf4 INSTANCE = new yf4();

    public static yf4 getInstance() {
        return INSTANCE;
    }

    @Override
    public final MessageProvider messageInfoFor(Class messageType) {
        if (jg4.class.isAssignableFrom(messageType)) {
            try {
                return (MessageProvider) jg4.defaultInstanceOf(messageType.asSubclass(jg4.class)).dynamicMethod(3, null, null);
            } catch (Exception e) {
                // Any failure during that lookup is handed to ExceptionHelper.throwRuntime, with
                // the class name in the message.
                ExceptionHelper.throwRuntime("Unable to get message info for ".concat(messageType.getName()), e);
            }
        } else {
            Precondition.fail("Unsupported message type: ".concat(messageType.getName()));
        }
        return null;
    }

    @Override
    public final boolean isSupported(Class messageType) {
        return jg4.class.isAssignableFrom(messageType);
    }
}
