/*
 * Single shared encoder whose static initializer passes the name "confidence" and an
 * EncoderBuilder tagged 1 through sa0 calls.
 */
package unnamed;

public final class ConfidenceEncoder implements BirthEventListener {
    public static final ConfidenceEncoder INSTANCE = new ConfidenceEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        // ValueGuard.check runs on obj before obj2 is cast to bd1, so an obj2 of another type
        // fails with ClassCastException at the cast.
        ValueGuard.check(obj);
        final bd1 objectEncoderContext = (bd1) obj2;
        // Always ends in a NullPointerException.
        throw null;
    }

    static {
        // Runs once at class initialization, after INSTANCE has been created, since static
        // initializers run in textual order.
        sa0.b builder = sa0.a("confidence");
        EncoderBuilder builder2 = new EncoderBuilder();
        builder2.tag(1);
        builder.b(builder2.build()).a();
    }
}
