/*
 * Message whose only field, fieldSet_, starts from jg4.D(), with a shared default instance created
 * at class load.
 */
package unnamed;

public final class SettingsMessage3 extends jg4 implements uh4 {

    private static final SettingsMessage3 defaultInstance;

    private qg4 fieldSet_ = jg4.D();

    static {
        SettingsMessage3 settingsMessage3 = new SettingsMessage3();
        defaultInstance = settingsMessage3;
        jg4.g(SettingsMessage3.class, settingsMessage3);
    }

    public static SettingsMessage3 getDefaultInstance() {
        return defaultInstance;
    }

    // 1: memoized flag, 3: message info, 4: new instance, 5: builder, 6: default instance
    @Override
    public final Object p(int methodToInvoke, Object argument, Object extra) {
        switch (methodToInvoke) {
            case 1:
                return (byte) 1;
            case 3:
                // Unlike the sibling messages, the info array here includes
                // LocationStateMessage.class alongside its string, which ties this message's info
                // to that class.
                Object[] objArr = {"", LocationStateMessage.class};
                return jg4.d(defaultInstance, "", objArr);
            case 4:
                return new SettingsMessage3();
            case 5:
                // Returns a fresh instance per call; case 6 returns the single shared default.
                return new SettingsMessage3Builder(null);
            case 6:
                return defaultInstance;
            default:
                return null;
        }
    }
}
