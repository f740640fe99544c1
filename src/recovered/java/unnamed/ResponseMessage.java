/*
 * Binding whose constructor always starts from ResponseProto's default instance.
 */
package unnamed;

public final class ResponseMessage 
    extends AbstractBinding
    implements MessageAccess {

  public ResponseMessage(ResponseBuilderToken token) {
    super(ResponseProto.getDefaultInstance());
  }
}
