/*
 * Holds one shared encoder with three field descriptors, logEventKey, eventCount and
 * inferenceDurationStats. They are built once in the static block with integer tags 1, 2 and 3.
 */
package unnamed;

public final class InferenceStatsEncoder6 implements ad1 {
    public static final InferenceStatsEncoder6 INSTANCE = new InferenceStatsEncoder6();
    public static final sa0 logEventKeyDescriptor;
    public static final sa0 eventCountDescriptor;
    public static final sa0 inferenceDurationStatsDescriptor;

    static {
        // Each descriptor is sa0.a(name), given the built tag through b and finished with a; the
        // tags follow declaration order.
        sa0.b logEventKeyBuilder = sa0.a("logEventKey");
        IntTagBuilder tag1 = new IntTagBuilder();
        tag1.tag(1);
        logEventKeyDescriptor = logEventKeyBuilder.b(tag1.build()).a();

        sa0.b eventCountBuilder = sa0.a("eventCount");
        IntTagBuilder tag2 = new IntTagBuilder();
        tag2.tag(2);
        eventCountDescriptor = eventCountBuilder.b(tag2.build()).a();

        sa0.b durationStatsBuilder = sa0.a("inferenceDurationStats");
        IntTagBuilder tag3 = new IntTagBuilder();
        tag3.tag(3);
        inferenceDurationStatsDescriptor = durationStatsBuilder.b(tag3.build()).a();
    }

    @Override
    public final void a(Object obj, Object objectEncoderContext) {
        // obj is checked with Coroutines.checkNotNull before the context is cast to bd1; any other
        // context type fails with ClassCastException.
        Coroutines.checkNotNull(obj);
        bd1 encoderContext = (bd1) objectEncoderContext;
        throw null;
    }
}
