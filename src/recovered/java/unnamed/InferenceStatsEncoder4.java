/*
 * Describes, for an object encoder, a record with three integer-tagged fields: logEventKey as tag
 * 1, eventCount as tag 2 and inferenceDurationStats as tag 3. The static block builds each
 * descriptor once, and INSTANCE is the single shared encoder object.
 */
package unnamed;

public final class InferenceStatsEncoder4 implements BirthEventListener {
   public static final InferenceStatsEncoder4 INSTANCE = new InferenceStatsEncoder4();
   public static final FieldDescriptor logEventKeyDescriptor;
   public static final FieldDescriptor eventCountDescriptor;
   public static final FieldDescriptor inferenceDurationStatsDescriptor;

   static {
      // Each descriptor pairs a field name with a tag property built from an IntTagBuilder.
      FieldDescriptor.Builder logEventKeyBuilder = FieldDescriptor.builder("logEventKey");
      IntTagBuilder logEventKeyTag = new IntTagBuilder();
      logEventKeyTag.setTag(1);
      logEventKeyDescriptor = logEventKeyBuilder.withProperty(logEventKeyTag.build()).build();
      FieldDescriptor.Builder eventCountBuilder = FieldDescriptor.builder("eventCount");
      IntTagBuilder eventCountTag = new IntTagBuilder();
      eventCountTag.setTag(2);
      eventCountDescriptor = eventCountBuilder.withProperty(eventCountTag.build()).build();
      FieldDescriptor.Builder inferenceDurationStatsBuilder = FieldDescriptor.builder("inferenceDurationStats");
      IntTagBuilder inferenceDurationStatsTag = new IntTagBuilder();
      inferenceDurationStatsTag.setTag(3);
      inferenceDurationStatsDescriptor = inferenceDurationStatsBuilder.withProperty(inferenceDurationStatsTag.build()).build();
   }

   @Override
   public final void encode(Object value, Object context) {
      // The value goes through TypeChecks.check first, and the context must be an
      // ObjectEncoderContext or the cast throws ClassCastException.
      TypeChecks.check(value);
      ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
      throw null;
   }
}
