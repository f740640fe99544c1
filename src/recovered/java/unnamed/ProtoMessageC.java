/*
 * Message class with a shared default instance that is registered through jg4.g at class load. All
 * its behaviour goes through p, which switches on an operation code. Codes 1 to 6 return the byte
 * 1, null, jg4.d built from kv3, a new instance, a new gv3 and the default instance; any other
 * code returns null.
 */
package unnamed;

public final class ProtoMessageC extends jg4 implements uh4 {
  private static final ProtoMessageC DEFAULT_INSTANCE;

  static {
    ProtoMessageC message = new ProtoMessageC();
    DEFAULT_INSTANCE = message;
    jg4.g(ProtoMessageC.class, message);
  }

  private qg4 unknownFields;

  public ProtoMessageC() {
    unknownFields = jg4.D();
  }

  public static ProtoMessageC getDefaultInstance() {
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
        Object[] values = new Object[] {"", kv3.class};
        return jg4.d(DEFAULT_INSTANCE, "", values);
      case 3:
        return new ProtoMessageC();
      case 4:
        return new gv3(null);
      case 5:
        return DEFAULT_INSTANCE;
    }
    return null;
  }
}
