/*
 * Message type holding one entries field initialised from jg4.D(), with a default instance that is
 * registered with jg4 in the static block. p answers the base class by method number; only case 2
 * passes rf3.class to jg4.d, together with the default instance.
 */
package unnamed;

public final class RecordMessage extends jg4 implements uh4 {
   private qg4 entries = jg4.D();
   private static final RecordMessage DEFAULT_INSTANCE = new RecordMessage();

   public RecordMessage() {
      super();
   }

   public static RecordMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object p(int method, Object arg0, Object arg1) {
      // The switch is 0-based after subtracting 1, so method 2 and anything above 6 return null.
      switch (method - 1) {
         case 0:
            return (byte)1;
         case 2:
            return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", rf3.class});
         case 3:
            return new RecordMessage();
         case 4:
            return new tf3(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      jg4.g(RecordMessage.class, DEFAULT_INSTANCE);
   }
}
