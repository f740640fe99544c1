/*
 * Singleton encoder configuration. When the class loads, it builds descriptors for three fields,
 * logEventKey, eventCount and inferenceDurationStats, tagged 1, 2 and 3 in that order.
 */
package unnamed;

public final class InferenceMetricsEncoderConfig implements ad1
{
    public static final InferenceMetricsEncoderConfig INSTANCE;
    
    static {
        INSTANCE = new InferenceMetricsEncoderConfig();
        final sa0.b builder = sa0.a("logEventKey");
        final EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.tag(1);
        builder.b(encoderBuilder.build()).a();
        final sa0.b builder2 = sa0.a("eventCount");
        final EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.tag(2);
        builder2.b(encoderBuilder2.build()).a();
        final sa0.b builder3 = sa0.a("inferenceDurationStats");
        final EncoderBuilder encoderBuilder3 = new EncoderBuilder();
        encoderBuilder3.tag(3);
        builder3.b(encoderBuilder3.build()).a();
    }
    
    @Override
    public final void a(final Object value, final Object target) {
        // The value must be non-null, and target is cast to bd1.
        EncoderPreconditions.checkNotNull(value);
        final bd1 context = (bd1) target;
        throw null;
    }
}
