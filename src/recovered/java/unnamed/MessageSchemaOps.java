/*
 * Two static operations that take entry metadata, a key and a value; one returns an int.
 */
package unnamed;

public abstract class MessageSchemaOps {
    public static int computeSize(EntryMetadata metadata, Object key, Object value) {
        throw null;
    }

    public static void writeTo(EntryOutput output, EntryMetadata metadata, Object key, Object value) {
        throw null;
    }
}
