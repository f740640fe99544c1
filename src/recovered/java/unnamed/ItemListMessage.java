/*
 * Protocol-buffer lite message holding a repeated entries list with a shared default instance;
 * ItemEntry.class is passed in its message info.
 */
package unnamed;

public final class ItemListMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
  private static final ItemListMessage DEFAULT_INSTANCE;
  /**
   * 2 is the not-yet-computed state; the default branch of p stores 0 or 1, and case 0 returns
   * whatever is stored.
   */
  private byte memoizedIsInitialized = 2;
  private ProtoList2 entries_ = GeneratedMessageLite.D();

  static {
    ItemListMessage contentFilterRuleMessage = new ItemListMessage();
    DEFAULT_INSTANCE = contentFilterRuleMessage;
    GeneratedMessageLite.g(ItemListMessage.class, contentFilterRuleMessage);
  }

  public static ItemListMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object p(int i, Object obj, Object obj2) {
    switch (i - 1) {
      case 0:
        return memoizedIsInitialized;
      case 2:
        return GeneratedMessageLite.d(DEFAULT_INSTANCE, "", new Object[]{"", ItemEntry.class});
      case 3:
        return new ItemListMessage();
      case 4:
        return new ItemListMessageBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        // Reached for i equal to 2 and any other unlisted code: a null obj stores 0, anything else
        // stores 1.
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }
  }
}
