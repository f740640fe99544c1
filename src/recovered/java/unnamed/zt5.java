/*
 * Singleton whose static block builds an errorCode descriptor tagged 1; a casts its context, then
 * throws.
 */
package unnamed;

public final class zt5 implements ad1 {
    public static final zt5 a = new zt5();

    static {
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        i25 errorCodeTag = new i25();
        errorCodeTag.a(1);
        errorCodeBuilder.b(errorCodeTag.b()).a();
    }

    @Override
    public final void a(Object value, Object context) {
        u03.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
