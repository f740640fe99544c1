/*
 * Implements is5 and declares no members of its own.
 */
package unnamed;

public final class PlaceholderEncoder implements is5 {
}
