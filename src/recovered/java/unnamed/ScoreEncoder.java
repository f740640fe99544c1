/*
 * Singleton encoder tied to a record with a scoreType field under tag 1 and a score field under
 * tag 2. The static block builds both field descriptors; encode checks the value it gets and casts
 * its second argument to an ObjectEncoderContext.
 */
package unnamed;

public final class ScoreEncoder implements BirthEventListener {
    public static final ScoreEncoder INSTANCE = new ScoreEncoder();

    // The field descriptors are built but not kept.
    static {
        FieldDescriptor.Builder scoreTypeBuilder = FieldDescriptor.builder("scoreType");
        EncoderBuilder scoreTypeTag = new EncoderBuilder();
        scoreTypeTag.tag(1);
        scoreTypeBuilder.withProperty(scoreTypeTag.build()).build();
        FieldDescriptor.Builder scoreBuilder = FieldDescriptor.builder("score");
        EncoderBuilder scoreTag = new EncoderBuilder();
        scoreTag.tag(2);
        scoreBuilder.withProperty(scoreTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        ValueChecks.check(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
