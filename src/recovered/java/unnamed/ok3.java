/*
 * Message class with one shared default instance, zbb, registered through jg4.g and returned by
 * F(). It holds two ints and three strings that start empty, and p answers the operations jg4 asks
 * for by number.
 */
package unnamed;

public final class ok3 extends jg4 implements uh4 {
    private static final ok3 zbb = new ok3();
    private int zbd;
    private int zbh;
    private String zbe = "";
    private String zbf = "";
    private String zbg = "";

    static {
        jg4.g(ok3.class, zbb);
    }

    public static ok3 F() {
        return zbb;
    }

    // Dispatches the generated message operations by their index.
    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // method 1 gives byte 1, 3 gives jg4.d over zbb, 4 a new ok3, 5 a new li3 and 6 zbb; 2 and
        // any other value give null.
        int index = method - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index != 5) {
                            return null;
                        }
                        return zbb;
                    }
                    return new li3(null);
                }
                return new ok3();
            }
            // Five empty strings come before nj3.a in the array passed to jg4.d.
            Object[] objects = {"", "", "", "", "", nj3.a};
            return jg4.d(zbb,
                    "",
                    objects);
        }
        return (byte) 1;
    }
}
