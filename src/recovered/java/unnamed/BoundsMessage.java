/*
 * Protocol-buffer lite message with one int and four float fields, backed by a single shared
 * default instance created in the static block.
 */
package unnamed;

public final class BoundsMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
  private static final BoundsMessage DEFAULT_INSTANCE;
  private int firstValue_;
  private float secondValue_;
  private float thirdValue_;
  private float fourthValue_;
  private float fifthValue_;

  static {
    BoundsMessage contentFilterConfigMessage = new BoundsMessage();
    DEFAULT_INSTANCE = contentFilterConfigMessage;
    GeneratedMessageLite.g(BoundsMessage.class, contentFilterConfigMessage);
  }

  public static BoundsMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The switch works on i minus one: 0 returns byte 1, 2 the message info, 3 a new message, 4 a
   * new builder, 5 the default instance; any other code returns null.
   */
  @Override
  public final Object p(int i, Object obj, Object obj2) {
    switch (i - 1) {
      case 0:
        return (byte) 1;
      case 2:
        return GeneratedMessageLite.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
      case 3:
        return new BoundsMessage();
      case 4:
        return new BoundsMessageBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
