/*
 * Subclass of AbstractBinding, marked as uh4, passing RequestMessage's default instance to its
 * parent; the ud4 argument goes unused.
 */
package unnamed;

public final class RepeatedSchemaLite extends AbstractBinding implements uh4 {
    public RepeatedSchemaLite(ud4 marker) {
        super(RequestMessage.getDefaultInstance());
    }
}
