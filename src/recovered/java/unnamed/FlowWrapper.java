/*
 * Binds an AbstractBinding to the default FlowMessage instance.
 */
package unnamed;

public final class FlowWrapper extends AbstractBinding implements MessageAccessor {
  public FlowWrapper(FlowBuilderAccess wrappedMessage) {
    super(FlowMessage.getDefaultInstance());
  }
}
