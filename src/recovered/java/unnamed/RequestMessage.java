/*
 * Message class on LiteMessage with a payload, text, a bit field, a limit and a counter. Fields
 * start at a null payload, empty text and a limit of 93. A single default instance is created when
 * the class loads and registered with LiteMessage. All framework operations go through dispatch.
 */
package unnamed;

public final class RequestMessage 
    extends LiteMessage 
    implements MessageAccess {
  private static final RequestMessage defaultInstance;
  private RequestPayload payload;
  private String text = "";
  private int bitField;
  private int limit = 93;
  private int counter;

  public static RequestMessage getDefaultInstance() {
    return defaultInstance;
  }

  // Operation codes are 1-based: 1 init check, 3 message info, 4 new instance, 5 builder, 6 default instance
  @Override
  public final Object dispatch(int method, Object arg1, Object arg2) {
    // Shifted by one, so code 1 becomes case 0; code 2 and any other unlisted code return null.
    switch (method - 1) {
        case 0:
          // The init check always answers 1.
          return (byte) 1;
        case 2:
          Object[] objects1 = new Object[5];
          objects1[0] = "";
          objects1[1] = "";
          objects1[2] = "";
          objects1[3] = "";
          objects1[4] = "";
          // The info array here has five entries, built from the shared default instance.
          return LiteMessage.messageInfo(defaultInstance, "", objects1);
        case 3:
          return new RequestMessage();
        case 4:
          // Code 5 returns a RepeatedSchemaLite built with a null argument.
          return new RepeatedSchemaLite(null);
        case 5:
          return defaultInstance;
    }
    return null;
  }


  static {
    RequestMessage defaultInstanceForThis = new RequestMessage();
    defaultInstance = defaultInstanceForThis;
    // Registering while the class loads means later lookups by class find this instance.
    LiteMessage.registerDefault(RequestMessage.class, defaultInstanceForThis);
  }
}
