/*
 * Marker interface that adds no members to what MarkerBase declares.
 */
package unnamed;

public interface ConfigMarker extends MarkerBase {
}
