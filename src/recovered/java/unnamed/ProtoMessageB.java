/*
 * Message class holding bitField0, a profile of type e04 and two lists, items and tags, which the
 * constructor initialises from jg4.D(). Its default instance is registered through jg4.g at class
 * load. p maps codes 1 to 6 to the byte 1, null, jg4.d built with l34 and ProtoMessageA, a new
 * instance, a new ku3 and the default instance; any other code returns null.
 */
package unnamed;

public final class ProtoMessageB extends jg4 implements uh4 {
  private static final ProtoMessageB DEFAULT_INSTANCE;

  static {
    ProtoMessageB message = new ProtoMessageB();
    DEFAULT_INSTANCE = message;
    jg4.g(ProtoMessageB.class, message);
  }

  private int bitField0;
  private e04 profile;
  private qg4 items;
  private qg4 tags;

  public ProtoMessageB() {
    items = jg4.D();
    tags = jg4.D();
  }

  public static ProtoMessageB getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  // Dispatches on the requested message operation.
  @Override
  public final Object p(int type, Object arg1, Object arg2) {
    switch (type - 1) {
      case 0:
        return (byte) 1;
      case 1:
        break;
      case 2:
        Object[] values = new Object[] {"", "", "", l34.class, "", ProtoMessageA.class};
        return jg4.d(DEFAULT_INSTANCE, "", values);
      case 3:
        return new ProtoMessageB();
      case 4:
        return new ku3(null);
      case 5:
        return DEFAULT_INSTANCE;
    }
    return null;
  }
}
