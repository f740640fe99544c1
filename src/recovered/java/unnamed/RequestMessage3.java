/*
 * Protobuf-lite message with four sub-message fields, a presence bit field and a registered shared
 * default instance; p serves the runtime's requests.
 */
package unnamed;

public final class RequestMessage3 extends GeneratedMessageLite implements MessageLiteOrBuilder {
   private static final RequestMessage3 DEFAULT_INSTANCE = new RequestMessage3();
   private int bitField0;
   /**
    * Starts at 2, a value the store branch in p never writes, since that branch writes only 0 or
    * 1.
    */
   private byte memoizedIsInitialized = 2;
   private SharedSubMessage secondMessage;
   private NestedMessage thirdMessage;
   private SharedSubMessage fourthMessage;
   private EmbeddedMessage firstMessage;

   static {
      registerDefaultInstance(RequestMessage3.class, DEFAULT_INSTANCE);
   }

   public static RequestMessage3 getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   /**
    * Dispatches on method minus one. 0 returns the memoized initialized byte, 2 builds message
    * info from DEFAULT_INSTANCE, 3 a new empty message, 4 a new builder and 5 the shared default.
    * Every other value stores 1 when argument is non-null and 0 otherwise, then returns null.
    */
   @Override
   public final Object p(int method, Object argument, Object extra) {
      byte initialized = 0;
      switch(method - 1) {
         case 0:
            return this.memoizedIsInitialized;
         default:
            if (argument == null) {
               initialized = 0;
            } else {
               initialized = 1;
            }

            this.memoizedIsInitialized = (byte)initialized;
            return null;
         case 2:
            Object[] objects = new Object[]{"", "", "", "", ""};
            return newMessageInfo(DEFAULT_INSTANCE, "", objects);
         case 3:
            return new RequestMessage3();
         case 4:
            return new RequestMessage3Builder(null);
         case 5:
            return DEFAULT_INSTANCE;
      }
   }
}
