/*
 * Holds one process-wide mutable map that clear() empties for every caller.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public abstract class RegistryCache {
   public static final Map cache = new HashMap();

   public static void clear() {
      cache.clear();
   }
}
