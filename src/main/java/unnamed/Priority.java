/*
 * Four priority levels; getAll returns a fresh array of them in declaration order.
 */
package unnamed;

public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW;

    public static Priority[] getAll() {
        return new Priority[] { IMMEDIATE, HIGH, NORMAL, LOW };
    }
}
