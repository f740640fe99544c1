/*
 * Abstract s55 implementation with an int field starting at zero and two abstract methods.
 */
package unnamed;

public abstract class zr4 implements s55 {

    private static boolean zzey;

    protected int zzex = 0;

    public abstract void a(int value);

    public abstract int b();
}
