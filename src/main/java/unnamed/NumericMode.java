/*
 * Declares three mode constants with no fields or behaviour.
 */
package unnamed;

public enum NumericMode {
    DEFAULT,
    SIGNED,
    FIXED
}
