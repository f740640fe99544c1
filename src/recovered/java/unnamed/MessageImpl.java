/*
 * The static block stores the default instance and registers it with jg4. p then dispatches on
 * methodToInvoke, returning the byte 1, a value from jg4.d, a new instance, a new fh3 or that
 * default instance.
 */
package unnamed;

public final class MessageImpl extends jg4 implements uh4 {
    private static final MessageImpl DEFAULT_INSTANCE;

    private ng4 zbd = jg4.z();

    static {
        MessageImpl instance = new MessageImpl();
        DEFAULT_INSTANCE = instance;
        jg4.g(MessageImpl.class, instance);
    }

    public static MessageImpl getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int methodToInvoke, Object obj, Object obj2) {
        // Example: methodToInvoke 4 gives i = 3 and a fresh MessageImpl; an i of 1, below 0 or
        // above 5 gives null.
        int i = methodToInvoke - 1;
        if (i == 0) {
            return (byte) 1;
        }
        if (i == 2) {
            return jg4.d(DEFAULT_INSTANCE, "", new Object[]{""});
        }
        if (i == 3) {
            return new MessageImpl();
        }
        if (i == 4) {
            return new fh3(null);
        }
        if (i != 5) {
            return null;
        }
        return DEFAULT_INSTANCE;
    }
}
