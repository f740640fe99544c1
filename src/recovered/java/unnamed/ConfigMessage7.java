/*
 * Message type with two string fields, label and description, plus a bit field that records which
 * of them has been set. A single default instance is registered with the base class in the static
 * block and backs newBuilder and getDefaultInstance. f is the dispatch that returns new instances,
 * builders, the lazily built parser or the default, chosen by method number. Builder calls q and
 * clears c before its first write whenever c is true, then routes each setter through the static
 * with* helpers.
 */
package unnamed;

public final class ConfigMessage7 extends qr5 implements dw5 {
   private int bitField;
   private String label = "";
   private String description = "";
   /**
    * Declared before the static block, so registration at class init receives an already
    * constructed instance.
    */
   private static final ConfigMessage7 DEFAULT_INSTANCE = new ConfigMessage7();
   private static volatile ix5 parser;

   public static void withDescription(ConfigMessage7 e, String description) {
      e.setDescription(description);
   }

   public ConfigMessage7() {
      super();
   }

   public static ConfigMessage7.Builder newBuilder() {
      return (ConfigMessage7.Builder) DEFAULT_INSTANCE.r();
   }

   public static void withLabel(ConfigMessage7 e, String label) {
      e.setLabel(label);
   }

   public static ConfigMessage7 getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object f(int method, Object arg0, Object arg1) {
      // method is 1-based and is looked up in sc5.a. Unmatched values reach j31.a and the method
      // returns null.
      switch (sc5.a[method - 1]) {
         case 1:
            return new ConfigMessage7();
         case 2:
            return new ConfigMessage7.Builder(null);
         case 3:
            return qr5.m(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
         case 4:
            return DEFAULT_INSTANCE;
         case 5: {
            // Lazily creates the shared parser with double-checked locking.
            ix5 result = parser;
            if (result == null) {
               synchronized (ConfigMessage7.class) {
                  // Re-reading inside the lock stops two threads that both saw null from each
                  // creating a parser.
                  result = parser;
                  if (result == null) {
                     result = new qr5.a(DEFAULT_INSTANCE);
                     parser = result;
                  }
               }
            }

            return result;
         }
         case 6:
            return (byte)1;
         case 7:
            return null;
         default:
            j31.a();
            return null;
      }
   }

   public final void setLabel(String label) {
      // getClass() throws NullPointerException for a null label before any state changes, so the
      // bit and the field stay untouched.
      label.getClass();
      // Bit 1 marks label as set and description uses bit 2, so setting both leaves bitField at 3.
      this.bitField = this.bitField | 1;
      this.label = label;
   }

   public final void setDescription(String description) {
      description.getClass();
      this.bitField = this.bitField | 2;
      this.description = description;
   }

   static {
      qr5.p(ConfigMessage7.class, DEFAULT_INSTANCE);
   }

   public static final class Builder extends qr5.b implements dw5 {
      public Builder() {
         super(ConfigMessage7.getDefaultInstance());
      }

      public ConfigMessage7.Builder setLabel(String label) {
         if (this.c) {
            this.q();
            this.c = false;
         }
         ConfigMessage7.withLabel((ConfigMessage7)this.b, label);
         return this;
      }

      public ConfigMessage7.Builder setDescription(String description) {
         if (this.c) {
            this.q();
            this.c = false;
         }
         ConfigMessage7.withDescription((ConfigMessage7)this.b, description);
         return this;
      }

      /**
       * Second constructor that takes an sc5 value and otherwise behaves like the no-argument one.
       */
      public Builder(sc5 unused) {
         this();
      }
   }
}
