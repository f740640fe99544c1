/*
 * Options object started from WrappedMessage's default instance.
 */
package unnamed;

public final class DefaultWrapper extends BaseOptions implements MessageLiteOrBuilder {
   public DefaultWrapper(WrapperToken token) {
      super(WrappedMessage.getDefaultInstance());
   }
}
