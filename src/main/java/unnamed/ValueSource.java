/*
 * Reports whether a value is available and returns it as Object.
 */
package unnamed;

/** 值来源 */
public interface ValueSource {
    boolean isAvailable();

    Object getValue();
}
