/*
 * Defines a protobuf message type with a shared default instance and five fields: an int, a string
 * that starts empty, two fields initialized from jg4.z() and one from jg4.D().
 */
package unnamed;

public final class we3 extends jg4 implements uh4 {
    private static final we3 zbb = new we3();
    // The message fields are read reflectively by the protobuf runtime.
    private int zbd;
    private String zbe = "";
    private ng4 zbf = jg4.z();
    private ng4 zbg = jg4.z();
    private qg4 zbh = jg4.D();

    static {
        // Registers the class with its default instance as soon as the class loads.
        jg4.g(we3.class, zbb);
    }

    public static we3 F() {
        return zbb;
    }

    @Override
    public final Object p(int method, Object arg1, Object arg2) {
        // Dispatches on method minus 1: method 1 returns byte 1, method 3 builds message info from
        // the info string and five field-name arguments, method 4 a new instance, method 5 a new
        // ve3, and method 6 the default instance; method 2 and any other value give null.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                Object[] args = {"", "", "", "", ""};
                String info = "";
                return jg4.d(zbb, info, args);
            }
            case 3: {
                return new we3();
            }
            case 4: {
                return new ve3(null);
            }
            case 5: {
                return zbb;
            }
            default: {
                return null;
            }
        }
    }

}
