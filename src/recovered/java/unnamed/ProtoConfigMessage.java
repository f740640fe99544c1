/*
 * Message type with one shared default instance, registered with jg4 in the static block. p
 * answers the base class by numeric index: it can return the field-info result, a new instance, a
 * DefaultOptionsHolder or the default instance.
 */
package unnamed;

public  final class ProtoConfigMessage extends jg4 implements uh4 {
  /**
   * Built before the static block runs, so jg4.g receives a fully constructed default.
   */
  private static final ProtoConfigMessage DEFAULT_INSTANCE = new ProtoConfigMessage();
  private int zbd;
  private int zbf;
  /**
   * Non-zero field defaults: a new instance starts with zbe 1, zbg 4 and zbh 240.
   */
  private int zbe = 1;
  private int zbg = 4;
  private int zbh = 240;
  private og4 zbi = jg4.B();

  static {
    jg4.g(ProtoConfigMessage.class, DEFAULT_INSTANCE);
  }

  public static ProtoConfigMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

    // Dispatches on the message method index passed by the base class.
    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // Index mapping after subtracting 1: method 1 returns byte 1, 3 the jg4.d result, 4 a new
        // instance, 5 a DefaultOptionsHolder, 6 the default instance. Method 2 and any other value
        // return null.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                // Passed to jg4.d with a descriptor string; ConfigFieldVerifier sits third and
                // ConfigListVerifier eighth, so reordering changes what jg4.d receives at each
                // position.
                Object[] objects = new Object[] {
                        "",
                        "",
                        ConfigFieldVerifier.INSTANCE,
                        "",
                        "",
                        "",
                        "",
                        ConfigListVerifier.INSTANCE,
                };
                return jg4.d(
                        DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 3: {
                return new ProtoConfigMessage();
            }
            case 4: {
                return new DefaultOptionsHolder(null);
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
