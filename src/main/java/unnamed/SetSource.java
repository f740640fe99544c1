/*
 * Declares one accessor, getKeys, which returns a raw Set.
 */
package unnamed;

import java.util.Set;

public interface SetSource {

    Set getKeys();
}
