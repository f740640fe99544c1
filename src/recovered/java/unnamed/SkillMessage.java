/*
 * A message type with one repeated field, skills_, that starts as an empty list; the static block
 * creates and registers the shared default instance. dynamicMethod dispatches on methodToInvoke
 * minus one: 1 returns byte 1, 3 the message info, 4 a new message, 5 a builder and 6 the default
 * instance; 2 and any other value return null.
 */
package unnamed;

public final class SkillMessage extends LiteMessage implements MessageContract {
   private static final SkillMessage DEFAULT_INSTANCE;
   private MessageList skills_ = LiteMessage.emptyList();

   public static SkillMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
      switch (methodToInvoke - 1) {
         case 0:
            return (byte)1;
         case 1:
            return null;
         case 2:
            Object[] fields = new Object[]{""};
            return LiteMessage.buildMessageInfo(DEFAULT_INSTANCE, "", fields);
         case 3:
            return new SkillMessage();
         case 4:
            return new SkillMessageBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      DEFAULT_INSTANCE = new SkillMessage();
      LiteMessage.registerDefaultInstance(SkillMessage.class, DEFAULT_INSTANCE);
   }
}
