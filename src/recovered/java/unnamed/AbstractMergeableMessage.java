/*
 * Merges another message into this one only when it is an instance of the runtime class of the
 * object k() returns.
 */
package unnamed;

public abstract class AbstractMergeableMessage implements v55 {

    @Override
    public final v55 B(s55 message) {
        if (!this.k().getClass().isInstance(message)) {
            de.a("mergeFrom(MessageLite) can only merge messages of the same type.");
            // Null is returned only when de.a returns normally.
            return null;
        } else {
            return this.mergeFromMessage((zr4) message);
        }
    }

    public abstract AbstractMergeableMessage mergeFromMessage(zr4 message);
}
