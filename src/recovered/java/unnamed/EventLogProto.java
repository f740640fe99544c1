/*
 * Message class whose shared default instance is registered with jg4 as soon as the class loads. p
 * dispatches on method - 1: 0 returns the byte 1, 2 passes field info to jg4.d, 3 creates an empty
 * message, 4 creates an EventLogBuilder and 5 returns the default instance. Any other code returns
 * null.
 */
package unnamed;

public final class EventLogProto extends jg4 implements uh4 {
    private static final EventLogProto DEFAULT_INSTANCE;
    // Field name is resolved reflectively by the message runtime
    private qg4 zbd;

    static {
        DEFAULT_INSTANCE = new EventLogProto();
        jg4.g(EventLogProto.class, EventLogProto.DEFAULT_INSTANCE);
    }
    
    public EventLogProto() {
        this.zbd = jg4.D();
    }
    
    public static EventLogProto getDefaultInstance() {
        return EventLogProto.DEFAULT_INSTANCE;
    }
    
    @Override
    public final Object p(final int method, final Object arg, final Object arg2) {
        switch (method - 1) {
            default: {
                return null;
            }
            case 4: {
                return new EventLogBuilder(null);
            }
            case 3: {
                return new EventLogProto();
            }
            case 2: {
                final Object[] array = { "", EventLogFields.class };
                return jg4.d(EventLogProto.DEFAULT_INSTANCE, "", array);
            }
            case 0: {
                return Byte.valueOf((byte)1);
            }
            case 5: {
                return EventLogProto.DEFAULT_INSTANCE;
            }
        }
    }
}
