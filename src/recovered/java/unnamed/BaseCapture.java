/*
 * Abstract type joining superclass hg with interface ac1, declaring no members itself.
 */
package unnamed;

public abstract class BaseCapture extends hg implements ac1 {
}
