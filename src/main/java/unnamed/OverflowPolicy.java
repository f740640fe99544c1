/*
 * Five named constants with no fields or behaviour of their own.
 */
package unnamed;

public enum OverflowPolicy {
    MISSING,
    ERROR,
    BUFFER,
    DROP,
    LATEST
}
