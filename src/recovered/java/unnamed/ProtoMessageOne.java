/*
 * Message type with one Payload field and one int field. Its shared default instance is registered
 * with jg4 at class load, and p answers base class requests by index.
 */
package unnamed;

public  final class ProtoMessageOne extends jg4 implements uh4 {
  /**
   * Built before the static block runs, so jg4.g receives a fully constructed default.
   */
  private static final ProtoMessageOne DEFAULT_INSTANCE = new ProtoMessageOne();
  private int zbd;
  private Payload zbe;

  static {
    jg4.g(ProtoMessageOne.class, DEFAULT_INSTANCE);
  }

  public static ProtoMessageOne getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  // Dispatches on the message method index passed by the base class.
  @Override
  public final Object p(int method, Object arg0, Object arg1) {
    // After subtracting 1: method 1 returns byte 1, 3 the jg4.d result, 4 a new instance, 5 a
    // ProtoMessageOneBuilder, 6 the default instance. Others return null.
    switch (method - 1) {
      case 0: {
        return (byte) 1;
      }
      case 2: {
          Object[] objects = new Object[] {
            "",
            "",
          };
          return jg4.d(
              DEFAULT_INSTANCE,
              "",
              objects);
      }
      case 3: {
        return new ProtoMessageOne();
      }
      case 4: {
        return new ProtoMessageOneBuilder(null);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      default: {
        return null;
      }
    }
  }

}
