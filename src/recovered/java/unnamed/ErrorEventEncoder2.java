/*
 * A single shared RecordEncoder INSTANCE; loading the class builds field specifications for
 * errorCode with tag 1 and durationMs with tag 2.
 */
package unnamed;

public final class ErrorEventEncoder2 implements RecordEncoder {

    public static final ErrorEventEncoder2 INSTANCE = new ErrorEventEncoder2();

    static {
        // Each field gets its tag through a TagSpec property before create().
        FieldSpec.Builder errorCodeField = FieldSpec.builder("errorCode");
        TagSpec errorCodeTag = new TagSpec();
        errorCodeTag.setTag(1);
        errorCodeField.withProperty(errorCodeTag.build()).create();
        FieldSpec.Builder durationField = FieldSpec.builder("durationMs");
        TagSpec durationTag = new TagSpec();
        durationTag.setTag(2);
        durationField.withProperty(durationTag.build()).create();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Coroutines.check(obj);
        EncoderContext encoderContext = (EncoderContext) obj2;
        throw null;
    }
}
