/*
 * Marker interface: an Encoder type that adds no members of its own.
 */
package unnamed;

public interface ObjectEncoder extends Encoder {
}
