/*
 * Singleton whose field descriptor b names identifiedLanguages and attaches a tag object carrying
 * the number 1, built once in the static initializer.
 */
package unnamed;

public final class we5 implements ad1 {
    public static final we5 a = new we5();

    public static final sa0 b;

    static {
        sa0.b builder = sa0.a("identifiedLanguages");
        zo4 tag = new zo4();
        tag.a(1);
        b = builder.b(tag.b()).a();
    }

    @Override
    public final void a(Object value, Object context) {
        u03.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
