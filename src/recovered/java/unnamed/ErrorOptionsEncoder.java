/*
 * Holds one shared encoder and two field descriptors, built once in the static initializer:
 * "errorCode", given the number 1 through zo4, and "options", given 2.
 */
package unnamed;

public final class ErrorOptionsEncoder implements ad1 {
    public static final ErrorOptionsEncoder INSTANCE;
    public static final sa0 ERROR_CODE_DESCRIPTOR;
    public static final sa0 OPTIONS_DESCRIPTOR;

    static {
        ErrorOptionsEncoder errorOptionsEncoder = new ErrorOptionsEncoder();
        INSTANCE = errorOptionsEncoder;

        // Each descriptor's number must stay unique and unchanged, since it is what separates the
        // two fields.
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        zo4 tagBuilder = new zo4();
        tagBuilder.a(1);
        ERROR_CODE_DESCRIPTOR = errorCodeBuilder.b(tagBuilder.b()).a();
        sa0.b optionsBuilder = sa0.a("options");
        zo4 tagBuilder2 = new zo4();
        tagBuilder2.a(2);
        OPTIONS_DESCRIPTOR = optionsBuilder.b(tagBuilder2.b()).a();
    }

    @Override
    public final void a(Object obj, Object obj2) {
        u03.a(obj);
        bd1 context = (bd1) obj2;
        throw null;
    }
}
