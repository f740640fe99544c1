/*
 * Single shared ad1 instance holding two sa0 descriptors, errorCode with number 1 and
 * textDetectionOptions with number 2, each built from sa0.a, a zo4 carrying its number, and the
 * builder calls.
 */
package unnamed;

public final class oi5 implements ad1 {
    public static final oi5 a = new oi5();
    public static final sa0 b;
    public static final sa0 c;

    static {
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        zo4 errorCodeTag = new zo4();
        errorCodeTag.a(1);
        b = errorCodeBuilder.b(errorCodeTag.b()).a();
        sa0.b optionsBuilder = sa0.a("textDetectionOptions");
        zo4 optionsTag = new zo4();
        optionsTag.a(2);
        c = optionsBuilder.b(optionsTag.b()).a();
    }

    @Override
    public final void a(Object value, Object target) {
        u03.a(value);
        bd1 context = (bd1) target;
        throw null;
    }
}
