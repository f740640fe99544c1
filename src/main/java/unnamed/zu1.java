/*
 * Holds one public static, non-final int field with a fixed initial value.
 */
package unnamed;

public abstract class zu1 {
    public static int a = 2131165762;
}
