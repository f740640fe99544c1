/*
 * Encoder singleton whose static block builds two field descriptors: "result" with tag 1, and a
 * second field with tag 2.
 */
package unnamed;

public final class TelemetryEventSender implements ad1 {
    public static final TelemetryEventSender INSTANCE = new TelemetryEventSender();

    static {
        // The built descriptors are not stored in any field.
        sa0.b resultField = sa0.a("result");
        EncoderBuilder resultTag = new EncoderBuilder();
        resultTag.tag(1);
        resultField.b(resultTag.build()).a();
        sa0.b secondField = sa0.a("");
        EncoderBuilder secondTag = new EncoderBuilder();
        secondTag.tag(2);
        secondField.b(secondTag.build()).a();
    }

    @Override
    public final void a(Object event, Object context) {
        Preconditions2.checkNotNull(event);
        bd1 encoderContext = (bd1)context;
        throw null;
    }
}
