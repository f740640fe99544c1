/*
 * Supplies a SliceBuilder through getInfo.
 */
package unnamed;

public interface ResultProvider {
    SliceBuilder getInfo();
}
