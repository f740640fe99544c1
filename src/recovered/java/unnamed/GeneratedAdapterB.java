/*
 * Binding that hands LocationStateMessage's default instance to AbstractBinding.
 */
package unnamed;

public final class GeneratedAdapterB extends AbstractBinding implements MessageLiteOrBuilder {
    public GeneratedAdapterB(GeneratedSourceB schema) {
        super(LocationStateMessage.getDefaultInstance());
    }

}
