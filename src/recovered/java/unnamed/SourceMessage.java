/*
 * A binding built over AccountMessage2's default instance.
 */
package unnamed;

public final class SourceMessage extends AbstractBinding implements MessageContract {
   public SourceMessage(BuilderToken token) {
      super(AccountMessage2.getDefaultInstance());
   }
}
