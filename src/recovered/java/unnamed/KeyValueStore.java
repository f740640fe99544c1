/*
 * Store contract: read a Long by key and write a key-value pair.
 */
package unnamed;

public interface KeyValueStore {
    Long getLong(String key);

    void put(KeyValuePair pair);
}
