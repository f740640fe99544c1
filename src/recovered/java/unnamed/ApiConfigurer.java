/*
 * Singleton BirthEventListener whose class initializer builds a FieldSpec named "api" carrying a
 * version-1 encoder property; encode first runs ValueChecks.check on its value.
 */
package unnamed;

public final class ApiConfigurer implements BirthEventListener {
    public static final ApiConfigurer INSTANCE = new ApiConfigurer();

    static {
        FieldSpec.Builder builder = FieldSpec.builder("api");
        EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.setVersion(1);
        builder.withProperty(encoderBuilder.build()).build();
    }

    @Override
    public final void encode(Object value, Object context) {
        ValueChecks.check(value);
        throw null;
    }
}
