/*
 * Throws a NoSuchElementException with no message every time throwNoSuchElement is called.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class NoSuchElementThrower {
    public static void throwNoSuchElement() {
        throw new NoSuchElementException();
    }
}
