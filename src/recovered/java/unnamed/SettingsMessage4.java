/*
 * Protobuf-lite message holding one repeated field of SettingsEntry items, with p answering the
 * runtime's dynamic method requests.
 */
package unnamed;

public final class SettingsMessage4 extends GeneratedMessageLite implements MessageLiteOrBuilder {
   private static final SettingsMessage4 DEFAULT_INSTANCE = new SettingsMessage4();
   /**
    * Starts at 2; p overwrites it with 0 or 1 when asked to store it.
    */
   private byte memoizedIsInitialized;
   private ProtoList2 zbd;

   static {
      GeneratedMessageLite.registerDefaultInstance(SettingsMessage4.class, DEFAULT_INSTANCE);
   }

   public SettingsMessage4() {
      this.memoizedIsInitialized = 2;
      this.zbd = emptyProtobufList();
   }

   @Override
   public final Object p(int methodToInvoke, Object arg0, Object arg1) {
      // methodToInvoke 1 returns the memo, 3 builds the message info, 4 makes a new instance, 5 a
      // builder and 6 returns the default. A value of 2, or any other value, falls to the default
      // case and stores 1 if arg0 is non-null, else 0.
      switch (methodToInvoke - 1) {
         case 0:
            return this.memoizedIsInitialized;
         case 2:
            Object[] objects = new Object[]{"", SettingsEntry.class};
            return newMessageInfo(DEFAULT_INSTANCE, "", objects);
         case 3:
            return new SettingsMessage4();
         case 4:
            return new SettingsBuilder2(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
            return null;
      }
   }

   public static SettingsMessage4 getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
