/*
 * Pairs a test on a value with a way of producing a value.
 */
package unnamed;

public interface ValueSelector {
    boolean accepts(Object value);

    Object produce();
}
