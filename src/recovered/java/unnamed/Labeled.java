/*
 * Extends `ou0` with one getter that returns a text label.
 */
package unnamed;

public interface Labeled extends ou0 {
    String getLabel();
}
