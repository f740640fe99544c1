/*
 * Message class with one shared default instance, zbb, registered through jg4.g in the static
 * block and returned by F(). It holds four qg4 lists, each starting from jg4.D(), and p answers
 * the operations that jg4 asks for by number.
 */
package unnamed;

public final class oj3 extends jg4 implements uh4 {
    private static final oj3 zbb = new oj3();
    private qg4 zbd = jg4.D();
    private qg4 zbe = jg4.D();
    private qg4 zbf = jg4.D();
    private qg4 zbg = jg4.D();

    static {
        jg4.g(oj3.class, zbb);
    }

    public static oj3 F() {
        return zbb;
    }

    // Dispatches the generated message operations by their index.
    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // method 1 gives byte 1, 3 gives jg4.d over zbb, 4 a new oj3, 5 a new lj3 and 6 zbb; 2 and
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
                    return new lj3(null);
                }
                return new oj3();
            }
            // Each empty string is followed by a class: yi3, ni3, tj3, then kj3.
            Object[] objects = {"", yi3.class, "", ni3.class, "", tj3.class, "", kj3.class};
            return jg4.d(zbb,
                    "", objects);
        }
        return (byte) 1;
    }
}
