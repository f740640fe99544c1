/*
 * Declares a single lookup that returns an Adapter for a given class.
 */
package unnamed;

public interface AdapterLookup {
    Adapter findAdapter(Class<?> cls);
}
