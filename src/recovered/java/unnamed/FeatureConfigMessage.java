/*
 * Protobuf-lite message with an int, a string, four floats and a repeated field; p answers the
 * runtime's dynamic method requests.
 */
package unnamed;

public final class FeatureConfigMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
   private static final FeatureConfigMessage DEFAULT_INSTANCE = new FeatureConfigMessage();
   private int zbd;
   private String zbe = "";
   private float zbf;
   private float zbg;
   private float zbi;
   /**
    * Defaults to 1.0, while the other float fields default to 0.
    */
   private float zbh = 1.0F;
   private ProtoList2 zbj;

   static {
      GeneratedMessageLite.registerDefaultInstance(FeatureConfigMessage.class, DEFAULT_INSTANCE);
   }

   public FeatureConfigMessage() {
      // Starts as the shared empty list, so the field is never null.
      this.zbj = emptyProtobufList();
   }

   @Override
   public final Object p(int methodToInvoke, Object arg0, Object arg1) {
      // Shifted so that methodToInvoke 1 lands on case 0. Then 1 reports initialized as byte 1, 3
      // builds the message info, 4 makes a new instance, 5 a builder and 6 returns the default. A
      // value of 2, or any other value, gives null.
      switch (methodToInvoke - 1) {
         case 0:
            return (byte) 1;
         case 1:
            return null;
         case 2:
            Object[] objects = new Object[]{"", "", "", "", "", "", ""};
            return newMessageInfo(DEFAULT_INSTANCE, "", objects);
         case 3:
            return new FeatureConfigMessage();
         case 4:
            return new SettingsBuilderExtra(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   public static FeatureConfigMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
