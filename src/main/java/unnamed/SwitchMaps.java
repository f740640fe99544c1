/*
 * Empty abstract class with no members; it holds no state or behaviour.
 */
package unnamed;

public abstract class SwitchMaps {
}
