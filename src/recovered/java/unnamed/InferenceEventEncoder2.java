/*
 * Singleton implementing ad1. Its static initializer builds three sa0 descriptors, named
 * inferenceCommonLogEvent, options and imageInfo, and numbers them 1, 2 and 3 through separate i25
 * builders.
 */
package unnamed;

public final class InferenceEventEncoder2 implements ad1 {
    public static final InferenceEventEncoder2 INSTANCE;

    @Override
    public final void a(Object object, Object context) {
        u03.a(object);
        bd1 objectEncoderContext = (bd1) context;
        throw null;
    }

    static {
        INSTANCE = new InferenceEventEncoder2();
        // Each name gets its own i25, whose a call takes the position number before b builds the
        // value passed to the sa0 builder.
        sa0.b builderA = sa0.a("inferenceCommonLogEvent");
        i25 encoderBuilder = new i25();
        encoderBuilder.a(1);
        builderA.b(encoderBuilder.b()).a();
        sa0.b builderA2 = sa0.a("options");
        i25 encoderBuilder2 = new i25();
        encoderBuilder2.a(2);
        builderA2.b(encoderBuilder2.b()).a();
        sa0.b builderA3 = sa0.a("imageInfo");
        i25 encoderBuilder3 = new i25();
        encoderBuilder3.a(3);
        builderA3.b(encoderBuilder3.b()).a();
    }
}
