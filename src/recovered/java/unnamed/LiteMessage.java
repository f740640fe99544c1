/*
 * A message type with one shared default instance, registered with jg4 when the class loads. Its p
 * method dispatches on an operation number. It can return the cached initialized flag, build
 * message info from the default instance, create a new instance, create a d64, or return the
 * default instance. Any other number stores the flag.
 */
package unnamed;

public final class LiteMessage
    extends gg4
    implements uh4 {
  // Read reflectively through the message info.
  private int zbe;
  private boolean zbf;

  /**
   * Returns the default instance.
   *
   * @return the default instance, never {@code null}.
   */
  public static LiteMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object p(
      int method,
      Object arg0, Object arg1) {
    // Cases follow method - 1, so method 1 reads the flag, 3 builds info, 4 creates an instance, 5
    // a d64 and 6 returns the default. Method 2 and any unlisted value fall to default.
    switch (method - 1) {
      case 0: {
        return memoizedIsInitialized;
      }
      case 2: {
        Object[] objects = new Object[]{
            "",
            ""
        };
        String info = "";
        return jg4.d(DEFAULT_INSTANCE, info, objects);
      }
      case 3: {
        return new LiteMessage();
      }
      case 4: {
        return new d64(null);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      default: {
        // Stores 1 when arg0 is non-null and 0 otherwise, replacing the initial value 2.
        memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
        return null;
      }
    }
  }

  private static final LiteMessage DEFAULT_INSTANCE;

  static {
    LiteMessage defaultInstance =
        new LiteMessage();
    DEFAULT_INSTANCE = defaultInstance;
    // Registers the default instance with jg4 as soon as the class loads, before any caller can
    // reach getDefaultInstance.
    jg4.g(
        LiteMessage.class, defaultInstance);
  }

  private byte memoizedIsInitialized = 2;
}
