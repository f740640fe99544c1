/*
 * Message type with name, unit and ratio fields plus a bit field, backed by one default instance
 * that is registered with jg4 in the static block. p answers the base class by method number,
 * returning the byte 1, schema data, a new instance, a new tc4 or the default.
 */
package unnamed;

public final class MetricsMessage extends jg4 implements uh4 {
   private int bitField;
   private String name = "";
   private String unit = "";
   private float ratio;
   private static final MetricsMessage DEFAULT_INSTANCE = new MetricsMessage();

   public MetricsMessage() {
      super();
   }

   public static MetricsMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object p(int method, Object arg0, Object arg1) {
      // The switch is 0-based after subtracting 1, so method 2 and anything above 6 fall to
      // default and return null.
      switch (method - 1) {
         case 0:
            return (byte)1;
         case 2:
            return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
         case 3:
            return new MetricsMessage();
         case 4:
            return new tc4(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      jg4.g(MetricsMessage.class, DEFAULT_INSTANCE);
   }
}
