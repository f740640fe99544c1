/*
 * Encoder singleton for a stage event with two named fields, stageId and device, tagged 1 and 2 in
 * a static block that runs at class load.
 */
package unnamed;

public final class StageEventEncoder implements ad1 {

    public static final StageEventEncoder INSTANCE = new StageEventEncoder();

    static {
        // The descriptors are built but not kept
        sa0.b stageIdBuilder = sa0.a("stageId");
        // Each field gets its own EncoderBuilder, so the tag set on one builder never affects the
        // other.
        EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.tag(1);
        stageIdBuilder.b(encoderBuilder.build()).a();

        sa0.b deviceBuilder = sa0.a("device");
        EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.tag(2);
        deviceBuilder.b(encoderBuilder2.build()).a();
    }

    @Override
    public final void a(Object obj, Object context) {
        EncoderSupport.check(obj);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
