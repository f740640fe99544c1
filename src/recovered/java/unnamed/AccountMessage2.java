/*
 * Message type holding name, email and token strings plus an untyped payload. One shared default
 * instance is created and registered through jg4.g when the class loads. The dispatch method p
 * answers numbered requests with a marker byte, a schema description, a new instance, a new
 * builder or that default instance.
 */
package unnamed;

public final class AccountMessage2 extends jg4 implements uh4 {
    private static final AccountMessage2 defaultInstance;
    private int bitField0 = 0;
    private Object payload;
    private String name = "";
    private String email = "";
    private String token = "";

    static {
        AccountMessage2 defaultInstance2 = new AccountMessage2();
        defaultInstance = defaultInstance2;
        jg4.g(AccountMessage2.class, defaultInstance2);
    }

    public static AccountMessage2 getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public final Object p(int method, Object firstArg, Object secondArg) {
        // Requests count from 1, so case 0 handles method 1. Method 2 and any unlisted number
        // return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return jg4.d(defaultInstance, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new AccountMessage2();
            case 4:
                return new AccountMessage2Builder(null);
            case 5:
                return defaultInstance;
            default:
                return null;
        }
    }
}
