/*
 * A singleton encoder whose static block builds two descriptors named options and errorCode,
 * tagged 1 and 2 through EncoderBuilder.
 */
package unnamed;

public final class ErrorReportEncoder implements BirthEventListener {

    public static final ErrorReportEncoder INSTANCE;

    @Override
    public final void encode(Object value, Object obj) {
        u03.a(value);
        bd1 context = (bd1) obj;
        throw null;
    }

    static {
        INSTANCE = new ErrorReportEncoder();
        // Each descriptor is made from its name plus an EncoderBuilder carrying its tag number.
        sa0.b optionsBuilder = sa0.a("options");
        EncoderBuilder optionsTag = new EncoderBuilder();
        optionsTag.setTag(1);
        optionsBuilder.b(optionsTag.build()).a();
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        EncoderBuilder errorCodeTag = new EncoderBuilder();
        errorCodeTag.setTag(2);
        errorCodeBuilder.b(errorCodeTag.build()).a();
    }
}
