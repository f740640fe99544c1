/*
 * Binding over GeneratedMessage2's default instance, passed to AbstractBinding at construction.
 */
package unnamed;

public final class RequestMessage2 extends AbstractBinding implements MessageLiteOrBuilder {
    public RequestMessage2(RequestMessageMarker message) {
        super(GeneratedMessage2.getDefaultInstance());
    }
}
