/*
 * Maps one cp value to another through its single transform method.
 */
package unnamed;

public interface Transformer {
    cp transform(cp chain);
}
