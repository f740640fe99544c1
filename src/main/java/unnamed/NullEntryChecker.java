/*
 * Always throws a NullPointerException naming the key whose entry holds null.
 */
package unnamed;

public final class NullEntryChecker {
    public static void throwNullValue(Object key) {
        throw new NullPointerException("null value in entry: " + key.toString() + "=null");
    }
}
