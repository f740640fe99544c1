/*
 * Protocol-buffer lite message with an int count, a repeated tag list and a name string, plus a
 * shared default instance; TagEntry.class appears in its message info.
 */
package unnamed;

public final class TagListMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
  private static final TagListMessage DEFAULT_INSTANCE;
  private int count_;
  private ProtoList2 tagList_ = GeneratedMessageLite.D();
  private String name_ = "";

  static {
    TagListMessage contentFilterMessage = new TagListMessage();
    DEFAULT_INSTANCE = contentFilterMessage;
    GeneratedMessageLite.g(TagListMessage.class, contentFilterMessage);
  }

  public static TagListMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object p(int i, Object obj, Object obj2) {
    // Case 0 always returns byte 1; cases 3, 4 and 5 give a new message, a new builder and the
    // default instance; unlisted codes return null without side effects.
    switch (i - 1) {
      case 0:
        return (byte) 1;
      case 2:
        return GeneratedMessageLite.d(DEFAULT_INSTANCE, "", new Object[]{"", "", TagEntry.class, ""});
      case 3:
        return new TagListMessage();
      case 4:
        return new TagListMessageBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
