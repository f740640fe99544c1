/*
 * Message class built on LiteMessage. A static initializer creates one default instance and
 * registers it with LiteMessage under this class. Every framework operation goes through dispatch,
 * which returns a value for codes 1, 3, 4, 5 and 6.
 */
package unnamed;

public final class ProfileMessage2 
    extends LiteMessage 
    implements MessageAccess {
  
  private static final ProfileMessage2 defaultInstance;
  private int bitField = 0;
  private Object payload;
  
  public static ProfileMessage2 getDefaultInstance() {
    return defaultInstance;
  }

  // Operation codes are 1-based: 1 init check, 3 message info, 4 new instance, 5 builder, 6 default instance
  @Override
  public final Object dispatch(int method, Object arg1, Object arg2) {
    // Subtracting one maps code 1 to case 0; code 2 and unknown codes fall through to null.
    switch (method - 1) {
        case 0:
          // The init check always answers 1, regardless of field contents.
          return (byte) 1;
        case 2:
          Object[] objects1 = new Object[2];
          objects1[0] = "";
          objects1[1] = "";
          // The message info is built from the default instance and a two-entry object array.
          return LiteMessage.messageInfo(defaultInstance, "", objects1);
        case 3:
          return new ProfileMessage2();
        case 4:
          return new ProfileMessage2Builder(null);
        case 5:
          return defaultInstance;
    }
    return null;
  }
  static {
    ProfileMessage2 defaultInstanceForThis = new ProfileMessage2();
    defaultInstance = defaultInstanceForThis;
    // Registration happens while the class loads, so getDefaultInstance never returns null.
    LiteMessage.registerDefault(ProfileMessage2.class, defaultInstanceForThis);
  }
}
