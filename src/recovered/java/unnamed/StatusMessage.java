/*
 * A message with a bit field, three long timestamps and a version string that defaults to empty.
 * The static block registers a shared default instance, and dynamicMethod dispatches on
 * methodToInvoke minus one.
 */
package unnamed;

public final class StatusMessage extends LiteMessage implements MessageContract {
   private static final StatusMessage DEFAULT_INSTANCE;
   private int bitField;
   private long createdAt;
   private long expiresAt;
   private long updatedAt;
   private String version = "";

   public static StatusMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
      // 1 returns byte 1, 3 builds message info over the five field names, 4 a new message, 5 a
      // builder and 6 the default instance; 2 and unknown values return null.
      int method = methodToInvoke - 1;
      switch (method) {
         case 0:
            return (byte)1;
         case 1:
            return null;
         case 2:
            Object[] fields = new Object[]{"", "", "", "", ""};
            return LiteMessage.buildMessageInfo(DEFAULT_INSTANCE, "", fields);
         case 3:
            return new StatusMessage();
         case 4:
            return new StatusMessageBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      // The instance must exist before registration, since getDefaultInstance and dynamicMethod
      // both return it.
      DEFAULT_INSTANCE = new StatusMessage();
      LiteMessage.registerDefaultInstance(StatusMessage.class, DEFAULT_INSTANCE);
   }
}
