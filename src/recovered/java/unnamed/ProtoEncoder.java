/*
 * Holds a shared instance and three field descriptors, logEventKey, eventCount and
 * inferenceDurationStats, tagged 1, 2 and 3.
 */
package unnamed;

public final class ProtoEncoder implements BirthEventListener {
    public static final ProtoEncoder INSTANCE = new ProtoEncoder();
    public static final sa0 logEventDescriptor;
    public static final sa0 eventCountDescriptor;
    public static final sa0 durationDescriptor;

    static {
        // Each descriptor is named through sa0.a and then given the tag that IntTagBuilder builds
        // from its number before being finished with a().
        sa0.b builder = sa0.a("logEventKey");
        IntTagBuilder tag = new IntTagBuilder();
        tag.a(1);
        logEventDescriptor = builder.b(tag.b()).a();
        builder = sa0.a("eventCount");
        tag = new IntTagBuilder();
        tag.a(2);
        eventCountDescriptor = builder.b(tag.b()).a();
        builder = sa0.a("inferenceDurationStats");
        tag = new IntTagBuilder();
        tag.a(3);
        durationDescriptor = builder.b(tag.b()).a();
    }

    @Override
    public final void encode(Object value, Object context) {
        Preconditions2.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
