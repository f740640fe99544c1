/*
 * Binds an AbstractBinding to the default ContextFlowMessage instance.
 */
package unnamed;

public final class ContextFlowWrapper extends AbstractBinding implements MessageAccessor {
    public ContextFlowWrapper(ContextFlowBuilderAccess wrappedMessage) {
        super(ContextFlowMessage.getDefaultInstance());
    }
}
