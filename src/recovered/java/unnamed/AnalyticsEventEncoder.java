/*
 * Analytics event encoder exposed as a single INSTANCE. Class loading builds field descriptors for
 * language, durationMs and errorCode, tagged 1, 2 and 3. encode checks the event object, casts the
 * second argument to EncodingContext and then throws, so it never returns normally.
 */
package unnamed;

public final class AnalyticsEventEncoder implements BirthEventListener {
    public static final AnalyticsEventEncoder INSTANCE = new AnalyticsEventEncoder();

    static {
        FieldSpec.FieldDescriptorBuilder fieldDescriptorBuilder = FieldSpec.builder("language");
        ProtoTagBuilder tagBuilder = new ProtoTagBuilder();
        tagBuilder.tag(1);
        fieldDescriptorBuilder.annotation(tagBuilder.build()).build();
        FieldSpec.FieldDescriptorBuilder fieldDescriptorBuilder2 = FieldSpec.builder("durationMs");
        ProtoTagBuilder tagBuilder2 = new ProtoTagBuilder();
        tagBuilder2.tag(2);
        fieldDescriptorBuilder2.annotation(tagBuilder2.build()).build();
        FieldSpec.FieldDescriptorBuilder fieldDescriptorBuilder3 = FieldSpec.builder("errorCode");
        ProtoTagBuilder tagBuilder3 = new ProtoTagBuilder();
        tagBuilder3.tag(3);
        fieldDescriptorBuilder3.annotation(tagBuilder3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // The check on the event runs before the cast, so its failure takes precedence over a
        // ClassCastException from a wrong context type.
        ValueChecks.check(obj);
        EncodingContext context = (EncodingContext) obj2;
        // Encoding of this event is not implemented; always fails.
        throw new NullPointerException();
    }
}
