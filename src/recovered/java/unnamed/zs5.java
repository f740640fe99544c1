/*
 * Singleton whose static block builds two descriptors, named options and errorCode and tagged 1
 * and 2, without keeping them. a passes its value to u03.a, casts the context to bd1, then throws.
 */
package unnamed;

public final class zs5 implements ad1 {
    public static final zs5 a = new zs5();

    static {
        sa0.b optionsBuilder = sa0.a("options");
        i25 optionsTag = new i25();
        optionsTag.a(1);
        optionsBuilder.b(optionsTag.b()).a();
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        i25 errorCodeTag = new i25();
        errorCodeTag.a(2);
        errorCodeBuilder.b(errorCodeTag.b()).a();
    }

    @Override
    public final void a(Object value, Object context) {
        u03.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
