/*
 * A single function that derives a value from a ComponentLookup.
 */
package unnamed;

public interface Converter {
   Object apply(ComponentLookup lookup);
}
