/*
 * The constructor ignores its SessionConfig and passes ProtobufMessage's default instance to the
 * superclass.
 */
package unnamed;

public final class HomeSupplier extends AbstractBinding implements MessageLiteOrBuilder {
    public HomeSupplier(SessionConfig sessionConfig) {
        super(ProtobufMessage.getDefaultInstance());
    }
}
