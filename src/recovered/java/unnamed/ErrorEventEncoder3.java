/*
 * Holds one shared encoder with three field descriptors, errorCode, isColdCall and imageInfo. They
 * are built once in the static block with integer tags 1, 2 and 3 through the sa0 builder chain.
 */
package unnamed;

public final class ErrorEventEncoder3 implements ad1 {
    public static final ErrorEventEncoder3 INSTANCE = new ErrorEventEncoder3();
    public static final sa0 errorCodeDescriptor;
    public static final sa0 isColdCallDescriptor;
    public static final sa0 imageInfoDescriptor;

    static {
        // Each descriptor is sa0.a(name), given the built tag by b and finished by a; the tag
        // numbers follow declaration order.
        sa0.b builder = sa0.a("errorCode");
        IntTagBuilder tag1 = new IntTagBuilder();
        tag1.tag(1);
        errorCodeDescriptor = builder.b(tag1.build()).a();

        sa0.b builder2 = sa0.a("isColdCall");
        IntTagBuilder tag2 = new IntTagBuilder();
        tag2.tag(2);
        isColdCallDescriptor = builder2.b(tag2.build()).a();

        sa0.b builder3 = sa0.a("imageInfo");
        IntTagBuilder tag3 = new IntTagBuilder();
        tag3.tag(3);
        imageInfoDescriptor = builder3.b(tag3.build()).a();
    }

    @Override
    public final void a(Object obj, Object objectEncoderContext) {
        // obj goes through Coroutines.checkNotNull first; a context that is not a bd1 fails the
        // cast.
        Coroutines.checkNotNull(obj);
        bd1 encoderContext = (bd1) objectEncoderContext;
        throw null;
    }
}
