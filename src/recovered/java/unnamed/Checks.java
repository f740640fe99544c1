/*
 * Calls AssertionHelper.fail whenever the given condition is false; a true condition returns
 * quietly.
 */
package unnamed;

public abstract class Checks {
    public static void ensure(boolean condition) {
        if (condition) {
            return;
        }
        AssertionHelper.fail();
    }
}
